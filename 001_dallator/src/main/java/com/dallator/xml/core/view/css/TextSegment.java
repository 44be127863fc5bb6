/*
 * A piece of the text of one text box as the view shows it: the whole text of the box or the
 * part of it on one line. Segments report their text and where it stands on the line that holds
 * it.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;
import java.awt.font.LineMetrics;

public abstract class TextSegment {

  public abstract String getText();

  /**
   * The index of the first character of this segment in the text of its box.
   */
  public abstract int getTextOffset();

  /**
   * The line this segment stands on, or null before layout.
   */
  public abstract LineBox getLineBox();

  /**
   * The absolute bounds of the text of this segment.
   */
  public abstract Rectangle getAbsoluteBounds();

  /**
   * The top of the line of this segment, relative to the top of the border box of the block that
   * holds the line.
   */
  public int getLineTop() {
    final LineBox line = getLineBox();
    if (line == null) {
      return 0;
    }
    final ComputedStyle block = line.getBlock().getView();
    return line.getYPos() + block.edges.top.total + line.getBlock().getRelativePosition().y;
  }

  public abstract LineMetrics getLineMetrics();

  public Rectangle getContentBounds() {
    return getAbsoluteBounds();
  }

  public Rectangle getPaddingBounds() {
    return getAbsoluteBounds();
  }
}
