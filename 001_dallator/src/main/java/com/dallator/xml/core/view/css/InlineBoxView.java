/*
 * An inline-level box: inline elements such as span, b or a, which hold text and other inline
 * boxes. The inline formatter of the enclosing block places the content of inline boxes on line
 * boxes; an inline box gets one fragment per line it spans, and its position and size are the
 * bounds of what was placed for it. Inline blocks and inline replaced elements are atomic: they
 * are laid out as a whole and placed on one line.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.css.style.StyleRange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class InlineBoxView extends ComputedStyle {

  private InlineBoxViewFragment firstFragment;
  private InlineBoxViewFragment lastFragment;

  /**
   * The line an atomic box or a line break was placed on.
   */
  LineBox line;

  /**
   * The border box in the coordinates of the block that holds the lines, set by placeOnLines.
   */
  private final Rectangle blockBounds = new Rectangle();

  public InlineBoxView(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public InlineBoxView(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return INLINE_BOX_VIEW_TYPE;
  }

  public boolean isBoxView() {
    return true;
  }

  public boolean isInlineBoxView() {
    return true;
  }

  /**
   * Atomic boxes are placed on a line as a whole: replaced elements, inline blocks and inline
   * tables.
   */
  final boolean isAtomic() {
    return isReplacedElement() || displayValue == CSS_INLINE_BLOCK || displayValue == CSS_INLINE_TABLE;
  }

  public boolean isLineSplittable() {
    return !isAtomic();
  }

  /**
   * A br element, which ends the line it stands on.
   */
  public boolean isForcesNewLine() {
    final Node node = getNode();
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE || isGeneratedContent()) {
      return false;
    }
    final String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    return "br".equalsIgnoreCase(name);
  }

  public boolean isLineSplitted() {
    return firstFragment != null && firstFragment != lastFragment;
  }

  public InlineBoxViewFragment getFirstInlineBoxViewFragment() {
    return firstFragment;
  }

  public InlineBoxViewFragment getLastInlineBoxViewFragment() {
    return lastFragment;
  }

  /**
   * The first line this box stands on.
   */
  /**
   * The block box whose lines hold this inline box (its nearest non-inline ancestor).
   */
  public BoxView getInlineFormattingContext() {
    BoxView box = getParent();
    while (box != null && box.isInline()) {
      box = box.getParent();
    }
    return box;
  }

  /**
   * True for a text box whose whole text is one zero width no-break space (U+FEFF), the
   * placeholder the editor puts into otherwise empty inline elements.
   */
  public boolean isZeroWidthNbsp() {
    final Node aNode = getNode();
    return aNode != null && (aNode.getNodeType() == Node.TEXT_NODE || aNode.getNodeType() == Node.CDATA_SECTION_NODE)
        && "\uFEFF".equals(aNode.getNodeValue());
  }

  /**
   * The background of the first style range (such as the selection) that covers the whole node of
   * this box, or null.
   */
  public Color styleRangeSelectedBackgroundColor() {
    final Node aNode = getNodeOrAnonymousNode();
    final Node container = aNode != null ? aNode.getParentNode() : null;
    if (container == null) {
      return null;
    }
    final int index = DomUtils.indexOf(aNode);
    final List styleRanges = context.getStyleRanges();
    for (int i = 0; i < styleRanges.size(); i++) {
      final StyleRange styleRange = (StyleRange) styleRanges.get(i);
      final Range[] ranges = styleRange != null ? styleRange.getRanges() : null;
      for (int j = 0; ranges != null && j < ranges.length; j++) {
        final Range range = ranges[j];
        if (range != null
            && BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), container, index) <= 0
            && BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(), container, index + 1) >= 0) {
          final Color color = styleRange.getBackground(this);
          if (color != null) {
            return color;
          }
        }
      }
    }
    return null;
  }

  public LineBox getLineBox() {
    if (firstFragment != null) {
      return firstFragment.getLineBox();
    }
    if (formatter != null && formatter.isTextFormatter()) {
      return ((TextFormatter) formatter).getTextNode().getLineBox();
    }
    return line;
  }

  final void clearFragments() {
    firstFragment = null;
    lastFragment = null;
    line = null;
  }

  final void addFragment(final InlineBoxViewFragment fragment) {
    if (firstFragment == null) {
      firstFragment = fragment;
    } else {
      lastFragment.next = fragment;
    }
    lastFragment = fragment;
  }

  /**
   * Moves the fragments on the line by the shift text-align gave the line.
   */
  final void shiftFragments(final LineBox aLine, final int shift) {
    for (InlineBoxViewFragment fragment = firstFragment; fragment != null; fragment = fragment.next) {
      if (fragment.getLineBox() == aLine) {
        fragment.x += shift;
      }
    }
  }

  /**
   * Where the baseline of an atomic box lies below the top of its margin box: at its bottom, as
   * for replaced elements.
   */
  final int getAtomBaseline() {
    return getMarginBoxHeight();
  }

  boolean isShrinkToFit() {
    return true;
  }

  /**
   * Atomic boxes are laid out in full; the other inline boxes get their geometry from the pieces
   * the inline formatter placed for them.
   */
  void layout(final int x, final int y, final int availWidth, final int availHeight) {
    if (isAtomic() || formatter == null || isForcesNewLine()) {
      super.layout(x, y, availWidth, availHeight);
    } else {
      resolveEdges(availWidth);
      position.setLocation(x + margin.left.pixel, y);
    }
  }

  /**
   * Takes position and size from the pieces placed for this box on the lines of the block.
   */
  final void placeOnLines(final ComputedStyle block) {
    final Rectangle bounds = blockBounds;
    bounds.setBounds(0, 0, 0, 0);
    boolean first = true;
    if (formatter != null && formatter.isTextFormatter()) {
      final TextFormatter text = (TextFormatter) formatter;
      final int ascent = text.getFontAscent();
      final int descent = text.getFontDescent();
      for (TextLine piece = text.getTextNode().getFirstLine(); piece != null; piece = piece.next) {
        final LineBox pieceLine = piece.getLineBox();
        final Rectangle r = new Rectangle(piece.x, pieceLine.y + pieceLine.baseline + piece.baselineShift - ascent,
                                          piece.width, ascent + descent);
        if (first) {
          bounds.setBounds(r);
          first = false;
        } else {
          bounds.add(r);
        }
      }
      edges.top.total = edges.left.total = edges.bottom.total = edges.right.total = 0;
    } else if (firstFragment != null) {
      for (InlineBoxViewFragment fragment = firstFragment; fragment != null; fragment = fragment.next) {
        final Rectangle r = new Rectangle(fragment.x, fragment.getYPos(), fragment.width, fragment.getFragmentHeight());
        if (first) {
          bounds.setBounds(r);
          first = false;
        } else {
          bounds.add(r);
        }
      }
    } else if (line != null) {
      final LineBox.Atom atom = findAtom();
      final int atomX = atom != null ? atom.x : 0;
      if (isForcesNewLine()) {
        bounds.setBounds(atomX, line.y, 0, line.height);
      } else {
        bounds.setBounds(atomX + margin.left.pixel, line.y + line.baseline - getAtomBaseline() + margin.top.pixel,
                         width, height);
      }
    }
    final Point parentOrigin = new Point();
    final BoxView p = getParent();
    if (p != block && p instanceof InlineBoxView) {
      final InlineBoxView inline = (InlineBoxView) p;
      parentOrigin.setLocation(inline.blockBounds.x + inline.edges.left.total,
                               inline.blockBounds.y + inline.edges.top.total);
    }
    position.setLocation(bounds.x - parentOrigin.x, bounds.y - parentOrigin.y);
    width = bounds.width;
    height = bounds.height;
    if (formatter != null) {
      formatter.contentBounds.width = getContentWidth();
      formatter.contentBounds.height = getContentHeight();
    }
    updateLayoutState(NORMAL);
  }

  private LineBox.Atom findAtom() {
    for (int i = 0; i < line.atoms.size(); i++) {
      final LineBox.Atom atom = (LineBox.Atom) line.atoms.get(i);
      if (atom.box == this) {
        return atom;
      }
    }
    return null;
  }

  public BoxViewBoundary getStartBoundary() {
    return isAtomic() || isForcesNewLine() ? findAtomBoundary(true) : super.getStartBoundary();
  }

  public BoxViewBoundary getEndBoundary() {
    return isAtomic() || isForcesNewLine() ? findAtomBoundary(false) : super.getEndBoundary();
  }

  /**
   * The boundary before or after an atomic box or a line break, as tall as its line.
   */
  final BoxViewBoundary findAtomBoundary(final boolean before) {
    computeAbsolutePosition();
    final Node node = getNodeOrAnonymousNode();
    Node container = node.getParentNode();
    int offset = indexInParent(node) + (before ? 0 : 1);
    if (container == null) {
      container = node;
      offset = 0;
    }
    final int x = before || isForcesNewLine() ? getX() : getX() + width;
    if (line == null) {
      return new BoxViewBoundary(container, offset, this, new Point(x, getY()), height, 0);
    }
    return new BoxViewBoundary(container, offset, this, new Point(x, line.getAbsPosY1()), line.baseline,
                               line.height - line.baseline);
  }

  public boolean contains(final int x, final int y) {
    if (!isDisplayed()) {
      return false;
    }
    if (firstFragment != null) {
      computeAbsolutePosition();
      for (InlineBoxViewFragment fragment = firstFragment; fragment != null; fragment = fragment.next) {
        if (fragment.getBorderRectangle().contains(x, y)) {
          return true;
        }
      }
      return false;
    }
    if (formatter != null && formatter.isTextFormatter()) {
      computeAbsolutePosition();
      for (TextLine piece = ((TextFormatter) formatter).getTextNode().getFirstLine(); piece != null;
           piece = piece.next) {
        if (piece.getAbsoluteBounds().contains(x, y)) {
          return true;
        }
      }
      return false;
    }
    return super.contains(x, y);
  }

  /**
   * An inline element that wraps paints its background and border on each of its fragments.
   */
  void paintBackgroundAndBorder(final Graphics2D g) {
    if (firstFragment == null) {
      super.paintBackgroundAndBorder(g);
      return;
    }
    for (InlineBoxViewFragment fragment = firstFragment; fragment != null; fragment = fragment.next) {
      final Rectangle r = fragment.getBorderRectangle();
      if (backgroundColor != null) {
        g.setColor(backgroundColor);
        g.fillRect(r.x, r.y, r.width, r.height);
      }
      paintBorder(g, r);
    }
  }
}
