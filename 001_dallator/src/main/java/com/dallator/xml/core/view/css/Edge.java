/*
 * The four sides of one box edge (margin, border, padding or outline) as resolved lengths. A box
 * fills them from its computed style on every style update and resolves percentages against the
 * containing width during layout.
 */
package com.dallator.xml.core.view.css;

public class Edge {

  public static final short MARGIN = 0;
  public static final short BORDER = 1;
  public static final short PADDING = 2;

  /**
   * Which edge this is: MARGIN, BORDER, PADDING, or -1 for an edge made up by the caller.
   */
  final short type;

  public final LengthProperty top = new LengthProperty();
  public final LengthProperty right = new LengthProperty();
  public final LengthProperty bottom = new LengthProperty();
  public final LengthProperty left = new LengthProperty();

  public Edge(final short type) {
    this.type = type;
  }

  /**
   * Gives all four sides the same fixed width.
   */
  public void setPixel(final int pixel) {
    top.setPixel(pixel);
    right.setPixel(pixel);
    bottom.setPixel(pixel);
    left.setPixel(pixel);
  }

  /**
   * Resolves percentages of all sides against the containing block width, as CSS asks for
   * vertical sides too.
   */
  final void resolve(final int containingWidth) {
    top.resolve(containingWidth);
    right.resolve(containingWidth);
    bottom.resolve(containingWidth);
    left.resolve(containingWidth);
    // auto sides count as 0 here; auto margins are centred by the block formatter
    if (top.isAuto()) top.pixel = 0;
    if (right.isAuto()) right.pixel = 0;
    if (bottom.isAuto()) bottom.pixel = 0;
    if (left.isAuto()) left.pixel = 0;
  }

  final int horizontal() {
    return left.pixel + right.pixel;
  }

  final int vertical() {
    return top.pixel + bottom.pixel;
  }

  public String toString() {
    return "[" + top + " " + right + " " + bottom + " " + left + "]";
  }
}
