/*
 * One line of an inline formatting context: the text pieces and atomic boxes the inline
 * formatter placed on it, its vertical position, height and baseline. Coordinates are relative to
 * the content origin of the block that holds the line; the absolute ones follow from the
 * formatter's content bounds.
 */
package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.List;

public class LineBox {

  private final InlineFormatter block;

  int y;
  int height;

  /**
   * Distance from the top of the line to its baseline.
   */
  int baseline;

  /**
   * The right edge of the content on the line, relative to the block.
   */
  int right;

  /**
   * The text pieces of the line in placement order.
   */
  final List texts = new ArrayList();

  /**
   * The atomic boxes of the line (replaced elements, inline blocks, line breaks).
   */
  final List atoms = new ArrayList();

  LineBox next;

  LineBox(final InlineFormatter block) {
    this.block = block;
  }

  public InlineFormatter getBlock() {
    return block;
  }

  public int getYPos() {
    return y;
  }

  public int getHeight() {
    return height;
  }

  public LineBox getNextLine() {
    return next;
  }

  /**
   * True if the line ends with a line break element.
   */
  final boolean endsWithBreak() {
    return !atoms.isEmpty() && ((Atom) atoms.get(atoms.size() - 1)).box.isForcesNewLine();
  }

  final boolean isEmpty() {
    return texts.isEmpty() && atoms.isEmpty();
  }

  final int getAbsoluteX() {
    return block.getContentBounds().x;
  }

  final int getAbsoluteY() {
    return block.getContentBounds().y + y;
  }

  public int getAbsPosX1() {
    int left = Integer.MAX_VALUE;
    for (int i = 0; i < texts.size(); i++) {
      left = Math.min(left, ((TextLine) texts.get(i)).x);
    }
    for (int i = 0; i < atoms.size(); i++) {
      left = Math.min(left, ((Atom) atoms.get(i)).x);
    }
    return getAbsoluteX() + (left == Integer.MAX_VALUE ? 0 : left);
  }

  public int getAbsPosX2() {
    return getAbsoluteX() + right;
  }

  public int getAbsPosY1() {
    return getAbsoluteY();
  }

  public int getAbsPosY2() {
    return getAbsoluteY() + height;
  }

  /**
   * The boundary on this line nearest to the point: the character position in the nearest text
   * piece, or the position before or after the nearest atomic box.
   */
  Boundary findBoundary(final int px, final int py) {
    Boundary best = null;
    int bestDistance = Integer.MAX_VALUE;
    final int lineX = getAbsoluteX();
    for (int i = 0; i < texts.size(); i++) {
      final TextLine text = (TextLine) texts.get(i);
      final int left = lineX + text.x;
      final int distance = px < left ? left - px : px > left + text.width ? px - left - text.width : 0;
      if (distance < bestDistance) {
        bestDistance = distance;
        best = text.formatter.createBoundary(text.hitTest(px), text);
      }
    }
    for (int i = 0; i < atoms.size(); i++) {
      final Atom atom = (Atom) atoms.get(i);
      final int left = lineX + atom.x;
      final int distance = px < left ? left - px : px > left + atom.width ? px - left - atom.width : 0;
      if (distance < bestDistance) {
        bestDistance = distance;
        final boolean before = atom.box.isForcesNewLine() || px < left + atom.width / 2;
        best = atom.box.findAtomBoundary(before);
      }
    }
    if (best == null) {
      best = block.getView().getStartBoundary();
    }
    return best;
  }

  /**
   * The one of this and the other line that is nearer to the point, vertically first.
   */
  LineBox closest(final LineBox other, final int px, final int py) {
    if (other == null) {
      return this;
    }
    final int d1 = verticalDistance(py);
    final int d2 = other.verticalDistance(py);
    if (d1 != d2) {
      return d1 < d2 ? this : other;
    }
    return horizontalDistance(px) <= other.horizontalDistance(px) ? this : other;
  }

  final int verticalDistance(final int py) {
    final int top = getAbsPosY1();
    final int bottom = getAbsPosY2();
    return py < top ? top - py : py >= bottom ? py - bottom + 1 : 0;
  }

  private int horizontalDistance(final int px) {
    final int left = getAbsPosX1();
    final int rightEdge = getAbsPosX2();
    return px < left ? left - px : px > rightEdge ? px - rightEdge : 0;
  }

  /**
   * An atomic box placed on the line at x, relative to the block.
   */
  static final class Atom {
    final InlineBoxView box;
    int x;
    final int width;

    Atom(final InlineBoxView box, final int x, final int width) {
      this.box = box;
      this.x = x;
      this.width = width;
    }
  }
}
