package com.dallator.edf.caret;

/**
 * A caret listener that is told about changes through onCaretUpdated.
 */
public interface CaretListener2 extends CaretListener {

  public void onCaretUpdated(CaretEvent event);

  default void caretUpdate(CaretEvent event) {
    onCaretUpdated(event);
  }
}
