/*
 * A DOM position as the view shows it: the box the caret stands in at that position, the
 * absolute point of the caret's top and the caret's ascent and descent. Boundaries are made by
 * the boxes and lines for points and for DOM positions; the index of a boundary in the view's
 * character sequence is looked up on demand.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.dom.DomPosition;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class Boundary extends DomPosition {

  final ComputedStyle box;
  final Point location;
  final int ascent;
  final int descent;

  public Boundary(final Node container, final int offset, final ComputedStyle box, final Point location,
                  final int ascent, final int descent) {
    super(container, offset);
    this.box = box;
    this.location = location;
    this.ascent = ascent;
    this.descent = descent;
  }

  public Boundary(final Boundary boundary) {
    this(boundary.getContainer(), boundary.getOffset(), boundary.box, new Point(boundary.location), boundary.ascent,
         boundary.descent);
  }

  public Node getNode() {
    return getContainer();
  }

  /**
   * The box the caret stands in.
   */
  public ViewBox getBoxView() {
    return box;
  }

  public BoxView getView() {
    return box;
  }

  public BoxView getAnchorBox() {
    return box;
  }

  /**
   * The absolute point of the top of the caret.
   */
  public Point getLocation() {
    return new Point(location);
  }

  public int getAscent() {
    return ascent;
  }

  public int getDescent() {
    return descent;
  }

  /**
   * The rectangle a caret of the given width takes at this boundary.
   */
  public Rectangle getCaretRectangle(final int width) {
    return new Rectangle(location.x, location.y, width, ascent + descent);
  }

  /**
   * The index of this boundary in the character sequence of the view.
   */
  public int getIndex() {
    return box.getViewRoot().getViewCharSequence().indexOf(this);
  }

  /**
   * True if the boundary is at the start of the content of its box.
   */
  public boolean isAtStart() {
    final Boundary start = box.getStartBoundary();
    return start != null && start.getContainer() == getContainer() && start.getOffset() == getOffset();
  }

  /**
   * The distance of the point to the rectangle, 0 inside it.
   */
  static double distance(final int x, final int y, final Rectangle r) {
    final double dx = x < r.x ? r.x - x : x > r.x + r.width ? x - r.x - r.width : 0;
    final double dy = y < r.y ? r.y - y : y > r.y + r.height ? y - r.y - r.height : 0;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * The distance of the point to the caret at this boundary, vertical distance weighing more so
   * that boundaries on the line of the point win.
   */
  final double distanceTo(final int x, final int y) {
    final int top = location.y;
    final int bottom = location.y + ascent + descent;
    final double dy = y < top ? top - y : y > bottom ? y - bottom : 0;
    final double dx = Math.abs(x - location.x);
    return dy * 1000 + dx;
  }

  /**
   * The one of two boundaries nearer to the point; either may be null.
   */
  static Boundary nearest(final Boundary a, final Boundary b, final int x, final int y) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    return b.distanceTo(x, y) < a.distanceTo(x, y) ? b : a;
  }

  /**
   * The first content box of the page, searching from its start, or the last one for forward
   * false.
   */
  public static ContentBox findContentBox(final PageBox page, final boolean forward) {
    BoxView box = forward ? page.getFirstChild() : page.getLastDescendant();
    while (box != null && (box == page || box.isDescendantOf(page))) {
      if (box instanceof ContentBox && ((ContentBox) box).isEditable()) {
        return (ContentBox) box;
      }
      box = forward ? box.iterateNextBoxViewNode() : box.iteratePreviousBoxViewNode();
    }
    return null;
  }

  public String toString() {
    return "Boundary[" + getContainer() + ":" + getOffset() + " at " + location + " in " + box + "]";
  }
}
