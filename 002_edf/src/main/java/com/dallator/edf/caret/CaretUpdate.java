package com.dallator.edf.caret;

import com.dallator.edf.editop.EditOperation;

/**
 * Moves the caret after an edit. EditOperation.perform calls prepareCaretUpdate before the edit
 * (to note what the caret update needs, for example points the edit has to keep valid) and
 * performCaretUpdate after it.
 */
public abstract class CaretUpdate {

  /**
   * Called before the operation changes the document.
   */
  public abstract void prepareCaretUpdate(EditOperation editOperation);

  /**
   * Called after the operation has changed the document.
   */
  public abstract void performCaretUpdate(EditOperation editOperation);
}
