package com.dallator.edf.caret;

/**
 * Listener to the changes of a caret.
 */
public interface CaretListener {

  /**
   * Called after the dot, mark or selection of the caret has changed.
   */
  public void caretUpdate(CaretEvent event);
}
