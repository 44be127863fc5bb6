/*
 * Makes the shapes a view root fills for the sides of box borders. A side is normally a
 * trapezoid: two neighbouring sides meet on the diagonal of their corner, so sides of different
 * colours join as CSS draws them. With split rectangles every side is a plain rectangle (top and
 * bottom across the whole width, left and right between them): no slanted edges, which an
 * anti-aliasing output device shows as a light seam through each corner. Printing switches it on.
 */
package com.dallator.xml.core.view.css;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

public class ShapeFactory {

  public static final int TOP = 0;
  public static final int RIGHT = 1;
  public static final int BOTTOM = 2;
  public static final int LEFT = 3;

  private boolean splitRectangles = false;

  public boolean isSplitRectangles() {
    return splitRectangles;
  }

  public void setSplitRectangles(final boolean splitRectangles) {
    this.splitRectangles = splitRectangles;
  }

  /**
   * The area of one side of a border around the rectangle r (its outer edge), with the widths of
   * the four sides.
   *
   * @param side TOP, RIGHT, BOTTOM or LEFT
   */
  public Shape createBorderSide(final int side, final Rectangle r, final int top, final int right,
                                final int bottom, final int left) {
    final int x1 = r.x;
    final int y1 = r.y;
    final int x2 = r.x + r.width;
    final int y2 = r.y + r.height;
    if (splitRectangles) {
      switch (side) {
        case TOP:
          return new Rectangle(x1, y1, r.width, top);
        case RIGHT:
          return new Rectangle(x2 - right, y1 + top, right, Math.max(0, r.height - top - bottom));
        case BOTTOM:
          return new Rectangle(x1, y2 - bottom, r.width, bottom);
        default:
          return new Rectangle(x1, y1 + top, left, Math.max(0, r.height - top - bottom));
      }
    }
    switch (side) {
      case TOP:
        return new Polygon(new int[] {x1, x2, x2 - right, x1 + left},
                           new int[] {y1, y1, y1 + top, y1 + top}, 4);
      case RIGHT:
        return new Polygon(new int[] {x2, x2, x2 - right, x2 - right},
                           new int[] {y1, y2, y2 - bottom, y1 + top}, 4);
      case BOTTOM:
        return new Polygon(new int[] {x1, x2, x2 - right, x1 + left},
                           new int[] {y2, y2, y2 - bottom, y2 - bottom}, 4);
      default:
        return new Polygon(new int[] {x1, x1, x1 + left, x1 + left},
                           new int[] {y1, y2, y2 - bottom, y1 + top}, 4);
    }
  }
}
