/*
 * Defines the finalization handler for deletion changes. It reports a presentable name and allows
 * both accepting and rejecting. Accepting goes through DeletionAcception, which runs a Deletion
 * over the recorded change's range and passes on the acception's boundary containers and ignore
 * flags.
 */
package com.dallator.edf.editop;

import com.dallator.edf.changes.AbstractAcception;
import com.dallator.edf.changes.FinalizationHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.Section;

/**
 * Finalizes deleted data by removing underlying data.
 */
public class DeletionFinalizer extends FinalizationHandler {

  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getPresentableName()
   */
  @Override
  public String getPresentableName( ) {
    return "Deletion";
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getCanBeAccepted()
   */
  @Override
  public boolean getCanBeAccepted( ) {
    return true;
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getAcception()
   */
  @Override
  public AbstractAcception getAcception( ) {
    // Each call builds a new acception, so accepted changes share no state through this handler.
    return new DeletionAcception();
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getCanBeRejected()
   */
  @Override
  public boolean getCanBeRejected( ) {
    return true;
  }


  /**
   * Accepts a deletion.
   */
  static final class DeletionAcception extends AbstractAcception {

    @Override
    public void performEditOperation( ) {
      // A missing change makes acceptance a no-op.
      Section change = getChange();
      if (change != null) {
        Deletion deletion = new Deletion(getEditorKit());
        // The deletion hands this list to its sub-operations, so the caller's containers are kept
        // across node removal.
        deletion.setBoundaryContainerList(getBoundaryContainerList());
        deletion.setIgnoreCase(isIgnoreCase());
        deletion.setIgnoreReadOnly(getIgnoreReadOnly());
        deletion.setRange(change.getRange(new BoundaryContainer(), true, true));
        // actually delete the changed range
        deletion.performEditOperation();
      }
    }

  }

}
