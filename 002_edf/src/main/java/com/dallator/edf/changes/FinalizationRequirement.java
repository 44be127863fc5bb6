package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.Section;

/**
 * ElementListRequirement determines if accept or reject can be executed.
 */
class FinalizationRequirement
  extends ElementListRequirement {

  //
  // I N S T A N C E   V A R I A B L E S
  //

  /**
   * Associated editor kit used for access to FinalizationHandler.
   */
  private XMLEditorKit editorKit;

  /**
   * Finalization mode for agiven handler to be executed.
   */
  private int finalizationMode;

  //
  // C O N S T R U C T O R S
  //

  /**
   * Construct with the provided values.
   *
   * @param editorKit used for access to FinalizationHandler.
   * @param elementList sections to be checked.
   * @param finalizationMode to be checked.
   */
  public FinalizationRequirement(XMLEditorKit editorKit, ElementList elementList, int finalizationMode) {
    super(elementList);
    setEditorKit(editorKit);
    setFinalizationMode(finalizationMode);
  }
    
  //
  // P R O P E R T Y   H A N D L I N G
  //

  /**
   * Set associated editor kit used for access to FinalizationHandler.
   *
   * @param editorKit associated with this.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
      this.editorKit = editorKit;
      // The cached boolean depends on the kit, so it is recomputed when the kit changes.
      updateBooleanValue();
    }
  }
  /**
   * Get associated editor kit used for access to FinalizationHandler.
   *
   * @return editor kit associated with this.
   */
  public final XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Set finalization mode for agiven handler to be executed.
   *
   * @param finalizationMode to be executed or checked.
   */
  public void setFinalizationMode(int finalizationMode) {
    // Starts at 0, so passing 0 to the constructor causes no recompute.
    if (finalizationMode != this.finalizationMode) {
      this.finalizationMode = finalizationMode;
      updateBooleanValue();
    }
  }
  /**
   * Get finalization mode for agiven handler to be executed.
   *
   * @return finalization mode to be executed or checked.
   */
  public final int getFinalizationMode() {
    return finalizationMode;
  }
  

  //
  // O V E R R I T E N   F U N C T I O N S
  //


  /**
   * Determine if any Section object in the List can be finalized
   * in the current finalization mode.
   *
   * @return <code>true</code> if at least one Section object in the List can be finalized;
   *         <code>false</code> otherwise.
   */
  protected boolean determineBooleanValue() {
    // The super check runs first; only if it passes are the individual sections tested.
    if (super.determineBooleanValue()) {
      ElementList elementList = getElementList();
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (elementList != null &&
          changeToolkit != null) {
        ChangeConfig changeConfig = getChangeConfig();
        if (changeConfig != null) {
          final int size = elementList.getSize();
          for (int i=0; i<size; i++) {
            Section section = (Section) elementList.getElementAt(i);
            final String type = changeConfig.getType(section);
            FinalizationHandler handler = changeToolkit.getFinalizationHandler(type);
            // Returns true as soon as one section's handler allows the mode; types without a
            // handler are skipped.
            if (handler != null &&
                handler.canBeFinalized(finalizationMode))
              return true; // if one can be done we know
          }
        }
      }
    }
    return false; // none can be finalized
  }
  
  /**
   * Get ChangeToolkit from editorKit.
   *
   * @return ChangeToolkit from editorKit or null.
   */
  private ChangeToolkit getChangeToolkit() {
    return editorKit != null ? editorKit.getChangeToolkit() : null;
  }
  
  /**
   * Get ChangeConfig from editorKit.
   *
   * @return ChangeConfig from editorKit or null.
   */
  private ChangeConfig getChangeConfig() {
    if (editorKit != null) {
      ChangeToolkit toolkit = editorKit.getChangeToolkit();
      if (toolkit != null) {
        return toolkit.getChangeConfig();
      }
    }
    return null;
  }

}
