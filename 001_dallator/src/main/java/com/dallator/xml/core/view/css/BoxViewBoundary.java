/*
 * A boundary with an affinity: at a line wrap one DOM position stands both at the end of a line
 * and at the start of the next, and the affinity tells which of the two the caret shows.
 */
package com.dallator.xml.core.view.css;

import java.awt.Point;

import org.w3c.dom.Node;

public class BoxViewBoundary extends Boundary {

  /**
   * The boundary belongs to the line before a wrap, or to the line after it.
   */
  public static final short AFFINITY_BACKWARD = -1;
  public static final short AFFINITY_FORWARD = 1;

  private short affinity = AFFINITY_FORWARD;
  private Point magicPosition;

  public BoxViewBoundary(final Node container, final int offset, final ComputedStyle box, final Point location,
                         final int ascent, final int descent) {
    super(container, offset, box, location, ascent, descent);
  }

  public BoxViewBoundary(final Boundary boundary) {
    super(boundary);
    if (boundary instanceof BoxViewBoundary) {
      affinity = ((BoxViewBoundary) boundary).affinity;
      magicPosition = ((BoxViewBoundary) boundary).magicPosition;
    }
  }

  public short getAffinity() {
    return affinity;
  }

  public void setAffinity(final short affinity) {
    this.affinity = affinity;
  }

  /**
   * The point whose x a caret moving up or down keeps (the caret may stand left of it on a short
   * line); the caret's own point unless one was set.
   */
  public Point getMagicPosition() {
    return magicPosition != null ? magicPosition : getLocation();
  }

  public void setMagicPosition(final Point magicPosition) {
    this.magicPosition = magicPosition;
  }

  /**
   * The absolute point of the caret on its baseline (the caret reaches ascent above and descent
   * below it); getLocation is its top.
   */
  public Point getPosition() {
    final Point location = getLocation();
    return new Point(location.x, location.y + getAscent());
  }

  /**
   * The one of two boundaries nearer to the point.
   */
  static BoxViewBoundary closest(final BoxViewBoundary a, final Boundary b, final int x, final int y) {
    final Boundary result = nearest(a, b, x, y);
    return result == null || result instanceof BoxViewBoundary ? (BoxViewBoundary) result
        : new BoxViewBoundary(result);
  }
}
