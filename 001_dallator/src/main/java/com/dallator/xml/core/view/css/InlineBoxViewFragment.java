/*
 * The part of an inline box that stands on one line: an inline element that wraps has one
 * fragment per line. Coordinates are relative to the content origin of the block that holds the
 * lines.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

public class InlineBoxViewFragment {

  private final InlineBoxView box;
  private final LineBox line;
  int x;
  int width;
  InlineBoxViewFragment next;

  InlineBoxViewFragment(final InlineBoxView box, final LineBox line, final int x) {
    this.box = box;
    this.line = line;
    this.x = x;
  }

  public InlineBoxView getBox() {
    return box;
  }

  public LineBox getLineBox() {
    return line;
  }

  public InlineBoxViewFragment getNextInlineBoxViewFragment() {
    return next;
  }

  public int getXPos() {
    return x;
  }

  /**
   * The top of the fragment's border box relative to the block's content origin: the box's font
   * ascent and its top insets above the baseline of the line.
   */
  public int getYPos() {
    return line.getYPos() + line.baseline - box.formatter.getFontAscent() - box.edges.top.total;
  }

  public int getWidth() {
    return width;
  }

  public int getFragmentHeight() {
    return box.formatter.getFontHeight() + box.edges.top.total + box.edges.bottom.total;
  }

  /**
   * The distance from the top of the fragment to the baseline of its line.
   */
  public int getBaseline() {
    return box.formatter.getFontAscent() + box.edges.top.total;
  }

  /**
   * The absolute border box of the fragment.
   */
  public Rectangle getBorderRectangle() {
    return new Rectangle(line.getAbsoluteX() + x, line.getAbsoluteY() - line.getYPos() + getYPos(), width,
                         getFragmentHeight());
  }

  public Rectangle getMarginRectangle() {
    final Rectangle r = getBorderRectangle();
    if (this == box.getFirstInlineBoxViewFragment()) {
      r.x -= box.margin.left.pixel;
      r.width += box.margin.left.pixel;
    }
    if (next == null) {
      r.width += box.margin.right.pixel;
    }
    return r;
  }

  public boolean intersects(final Rectangle rectangle) {
    return getMarginRectangle().intersects(rectangle);
  }
}
