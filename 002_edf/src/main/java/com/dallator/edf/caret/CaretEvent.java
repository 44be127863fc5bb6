package com.dallator.edf.caret;

import java.util.EventObject;

/**
 * Tells caret listeners that the dot, the mark or the selection of a caret has changed.
 */
public class CaretEvent extends EventObject {

  private final boolean dotChanged;
  private final boolean selectionChanged;

  public CaretEvent(Caret caret, boolean dotChanged, boolean selectionChanged) {
    super(caret);
    this.dotChanged = dotChanged;
    this.selectionChanged = selectionChanged;
  }

  public Caret getCaret() {
    return (Caret) getSource();
  }

  /**
   * Returns true if the dot has moved.
   */
  public boolean isDotChanged() {
    return dotChanged;
  }

  /**
   * Returns true if the selected ranges have changed.
   */
  public boolean isSelectionChanged() {
    return selectionChanged;
  }
}
