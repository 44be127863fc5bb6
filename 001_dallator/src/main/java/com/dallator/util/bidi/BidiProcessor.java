package com.dallator.util.bidi;

/**
 * The bidirectional text settings of a view: the base direction of paragraphs and whether runs
 * of mixed direction are reordered for display.
 */
public class BidiProcessor {

  private final boolean rightToLeft;
  private final boolean reorder;

  private BidiProcessor(boolean rightToLeft, boolean reorder) {
    this.rightToLeft = rightToLeft;
    this.reorder = reorder;
  }

  /**
   * Returns a processor with the base direction (right-to-left or left-to-right) and with or
   * without reordering of mixed runs.
   */
  public static BidiProcessor create(boolean rightToLeft, boolean reorder) {
    return new BidiProcessor(rightToLeft, reorder);
  }

  public boolean isRightToLeft() {
    return rightToLeft;
  }

  public boolean isReorder() {
    return reorder;
  }
}
