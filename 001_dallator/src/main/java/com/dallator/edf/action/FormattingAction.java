/*
 * Applies a Format through a FormattingOperation when the action fires, and mirrors that format's
 * state in the UI. onInit listens to the format and to an optional element list: format changes
 * refresh the selected state and the label, and list changes set the enabled state from whether
 * the list is empty. In toggle mode, firing switches between selectedFormat and the default
 * format. Errors are sent to the editor kit's log.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatEvent;
import com.dallator.edf.format.FormatListener;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FormattingAction extends DefaultXMLAction {

  // Fields
  // ======

  private FormattingOperation formatting;
  private Format format;
  private Format selectedFormat;
  private FormatChangeListener formatListener;
  /**
   * When true, getFormatCommand picks the selected format or "[Default]" from the current format
   * state before it falls back to the command keys.
   */
  private boolean toggleMode;
  private ElementList elementList;
  private ElementListListener elementListListener;
  
  /**
   * True only while the element list has entries; it is combined with the inherited enabled state.
   */
  boolean enabledFlag = true;
  private Set contexts;


  // Constructor
  // ===========

  public FormattingAction(String name,
                          boolean canUndo,
                          XMLEditorKit kit,
                          String actionCommandKey,
                          FormattingOperation formatting,
                          Format format,
                          Format selectedFormat,
                          int alternateMnemonic,
                          boolean toggleMode) {
    super(name, canUndo, kit, actionCommandKey, alternateMnemonic);
    this.formatting = formatting;
    this.format = format;
    this.selectedFormat = selectedFormat;
    this.toggleMode = toggleMode;
  }


  public FormattingAction(String name,
                          boolean canUndo,
                          XMLEditorKit kit,
                          String actionCommandKey,                          
                          Format format,
                          Format selectedFormat,
                          boolean toggleMode,
                          FormattingOperation formatting,
                          ElementList elementList                          
                          ) {
    // This form always uses VK_RIGHT as the mnemonic and passes the element list straight to the
    // operation.
    super(name, canUndo, kit, actionCommandKey, KeyEvent.VK_RIGHT);
    this.format = format;
    this.selectedFormat = selectedFormat;
    this.toggleMode = toggleMode;    
    this.formatting = formatting;
    this.elementList = elementList;
    formatting.setElementList(elementList);
  }


  
  
  
  public void setElementList(ElementList elementList) {
    throw new RuntimeException("Method not implemented");
  }
  
  public ElementList getElementList() {
    return elementList;
  }
  
  // Methods
  // =======

  protected void init() {
    super.init();
    // The operation gets the kit and format on init and has them cleared on release, before the
    // parent is released.
    formatting.setEditorKit(getEditorKit());
    formatting.setFormat(getFormat());
  }

  protected void release() {
    formatting.setEditorKit((XMLEditorKit) null);
    formatting.setFormat((Format) null);
    super.release();
  }


  /**
   * Listeners are added before the states are refreshed, so a change that lands during the refresh
   * is still seen.
   */
  protected void onInit() {
    super.onInit();
    try {
      // Listen to format state changes
      if (format != null) {
        formatListener = new FormatChangeListener();
        format.addFormatListener(formatListener);
      }
      
      // Listen to element list to update the enabled state
      if (elementList != null) {
        elementListListener = new ElementListListener();
        elementList.addListDataListener(elementListListener);
      }
      
      refreshSelectedState();
      // Without an element list, such as after the first constructor, this is false and the action
      // stays disabled.
      enabledFlag = hasElements();
      setEnabled(getEnabledState());
            
    } catch (Throwable t) {
      getEditorKit().getLog().throwable(t);
    }
  }
  
  
  protected void onRelease() {
    try {
      if (elementList != null) {
        elementList.removeListDataListener(elementListListener);
        elementListListener = null;
      }
      if (format != null) {
        format.removeFormatListener(formatListener);
        formatListener = null;
      }
      // Refreshed after the listeners are removed so the UI reflects the state at release time.
      refreshSelectedState();

      enabledFlag = hasElements();
      setEnabled(getEnabledState());
      
    } catch (Throwable t) {
      getEditorKit().getLog().throwable(t);
    }
    super.onRelease();
  }
  

  // Actual action
  // =============

  protected void actionPerformedImpl(ActionEvent e) {
    XMLEditorKit kit = getEditorKit();
    if (kit != null) {
      // Format updates are paused around setting the format string and executing. Because the
      // catch does not rethrow, the re-enable below always runs.
      kit.setFormatUpdateEnabled(false);
      try {
        if (format != null) {
          String formatCommand = getFormatCommand(e);
          format.setFormatString(formatCommand);
        }

        formatting.execute();
      } catch (Throwable t) {
        kit.getLog().throwable(t);
      }
      
      kit.setFormatUpdateEnabled(true);
    }
  }


  // Getter
  // ======
  
  public FormattingOperation getFormatting() {
    return formatting;
  }
  
  public Format getFormat() {
    return format;
  }

  public Format getSelectedFormat() {
    return selectedFormat;
  }

  public boolean isToggleMode() {
    return toggleMode;
  }


  // Format command
  // ==============

  protected String getFormatCommand(ActionEvent e) {
    // With toggle mode, a default or mixed format gives the selected format's string, and a format
    // equal to the selected one gives "[Default]". Any other case falls through to the action
    // command key, then the event's command, then "[Default]".
    if (this.toggleMode && this.format != null && this.selectedFormat != null) {
      if (this.format.isDefault() || this.format.isMixed()) {
        return this.selectedFormat.getFormatString();
      } else {
        if (this.format.equals (selectedFormat)) {
          return "[Default]";
        }
      }
    }
    String actionCommandKey = getActionCommandKey();
    if (actionCommandKey != null) {
      return actionCommandKey;
    }

    if (e != null) {
      String actionCommand = e.getActionCommand();
      if (actionCommand != null) {
        return actionCommand;
      }
    }

    return "[Default]";
  }


  // Contexts
  // ========
  

  public void setContexts(Set formattingContexts) {
    this.contexts = formattingContexts;
  }
  public Set getContexts() {
    return contexts;
  }


  // Format
  // ======

  protected boolean isFormatSelected() {
    // Selection means the current format equals the preset selected format, and it is false when
    // either one is null.
    return (this.format != null && this.selectedFormat != null && this.format.equals(this.selectedFormat));
  }

  protected String getFormatLabel() {
    return (this.format != null ? this.format.getFormatString() : "");
  }

  /**
   * Called on init, on release and on every format change, so the checked state and the label
   * always change together.
   */
  void refreshSelectedState() {
    setSelectedState(isFormatSelected());
    setStringState(getFormatLabel());
  }
  
  protected boolean getEnabledState() {
    return enabledFlag && super.getEnabledState();
  }
  
  boolean hasElements() {
    // A missing list counts as empty.
    return (elementList != null && elementList.getSize() > 0);
  }



  // Listeners
  // =========

  class FormatChangeListener implements FormatListener {
    /**
     * Only the selected state and the label depend on the format; the enabled state comes from the
     * element list.
     */
    public void onFormatChanged(FormatEvent e) {
      refreshSelectedState();
    }
  }


  // Tracks the element list and updates the enabled state
  final class ElementListListener implements ListDataListener {
    public void contentsChanged(ListDataEvent e) {
      updateEnabledState();
    }
    public void intervalAdded(ListDataEvent e) {
      updateEnabledState();    
    }
    public void intervalRemoved(ListDataEvent e) {
      updateEnabledState();    
    }
      
    /**
     * Handles all three list events the same way, since only emptiness matters.
     */
    private final void updateEnabledState() {
      enabledFlag = hasElements();
      setEnabled(getEnabledState());
    }
  }
}
