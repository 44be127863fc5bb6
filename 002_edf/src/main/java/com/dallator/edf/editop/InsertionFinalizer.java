package com.dallator.edf.editop;

import com.dallator.edf.changes.AbstractRejection;
import com.dallator.edf.changes.FinalizationHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.Section;

/**
 * Finalizes inserted data: accepting an insertion keeps the inserted content (only the change
 * marks go), rejecting it removes the inserted content.
 */
public class InsertionFinalizer extends FinalizationHandler {

  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getPresentableName()
   */
  @Override
  public String getPresentableName( ) {
    return "Insertion";
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getCanBeAccepted()
   */
  @Override
  public boolean getCanBeAccepted( ) {
    return true;
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getCanBeRejected()
   */
  @Override
  public boolean getCanBeRejected( ) {
    return true;
  }


  /**
   * @see com.dallator.edf.changes.FinalizationHandler#getRejection()
   */
  @Override
  public AbstractRejection getRejection( ) {
    return new InsertionRejection();
  }


  /**
   * Rejects an insertion.
   */
  static final class InsertionRejection extends AbstractRejection {

    @Override
    public void performEditOperation( ) {
      Section change = getChange();
      if (change != null) {
        // A fresh Deletion without a recorder, so the inserted content is really removed instead
        // of being marked as deleted.
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setBoundaryContainerList(getBoundaryContainerList());
        deletion.setIgnoreReadOnly(getIgnoreReadOnly());
        deletion.setRange(change.getRange(new BoundaryContainer(), true, true));
        deletion.performEditOperation();
      }
    }

  }

}
