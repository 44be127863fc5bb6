/*
 * Lays out inline content in lines. The formatter of a block whose children are inline-level
 * walks the inline subtree in order, breaks the text at the line break opportunities of the
 * view root's line break iterator so that each line fits the available width, and places text
 * pieces, atomic boxes (replaced elements, inline blocks) and line breaks on line boxes. Inline
 * elements get one fragment per line they span. Lines are aligned by text-align, and their height
 * and baseline come from the fonts and line heights of what stands on them and from the block's
 * own font. Inline elements carry this formatter too; only the formatter of the block that holds
 * the lines lays them out.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.css.CSSPrimitiveValue;

public class InlineFormatter extends BoxFormatter {

  private final List lines = new ArrayList();

  public InlineFormatter(final ComputedStyle view) {
    super(view);
  }

  public boolean isInlineFormatter() {
    return true;
  }

  public boolean supportsLineSplitting() {
    return true;
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new InlineFormatter(forStyle);
    return forStyle.formatter;
  }

  final LineBox getFirstLine() {
    return lines.isEmpty() ? null : (LineBox) lines.get(0);
  }

  final List getLines() {
    return lines;
  }

  final boolean isEmpty() {
    for (int i = 0; i < lines.size(); i++) {
      if (!((LineBox) lines.get(i)).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * The line box at the absolute y, the last line for points below and the first for points
   * above the lines.
   */
  final LineBox getLineBoxAt(final int y) {
    LineBox result = null;
    for (int i = 0; i < lines.size(); i++) {
      final LineBox line = (LineBox) lines.get(i);
      if (result == null || y >= line.getAbsPosY1()) {
        result = line;
      }
    }
    return result;
  }

  /**
   * The line at the point for orientation 0, the nearest line above it for -1 and below it for
   * 1; null if there is none.
   */
  LineBox findLineBox(final int orientation, final int x, final int y) {
    LineBox result = null;
    for (int i = 0; i < lines.size(); i++) {
      final LineBox line = (LineBox) lines.get(i);
      final boolean matches = orientation == 0 ? y >= line.getAbsPosY1() && y < line.getAbsPosY2()
          : orientation < 0 ? line.getAbsPosY2() <= y : line.getAbsPosY1() > y;
      if (matches) {
        result = result == null ? line : result.closest(line, x, y);
      }
    }
    return result;
  }

  // ------------------------------------------------------------------ layout

  public void layout(final int availWidth, final int availHeight) {
    lines.clear();
    final LineBuilder builder = new LineBuilder(availWidth, availHeight);
    builder.addChildren(view);
    builder.finish();
    contentBounds.width = availWidth;
    contentBounds.height = builder.y;
  }

  /**
   * The minimum width is the widest unbreakable piece, the preferred width the widest line
   * without wrapping.
   */
  void measureChildren(final int[] out, final int width, final int option) {
    final int[] sums = new int[] {0, 0, 0};
    measureInline(view, sums);
    sums[2] = Math.max(sums[2], sums[1]);
    out[0] = sums[0];
    out[1] = getFontHeight();
    out[2] = sums[2];
  }

  /**
   * sums[0] the widest piece, sums[1] the width of the current line, sums[2] the widest line.
   */
  private void measureInline(final BoxView parent, final int[] sums) {
    for (BoxView child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ComputedStyle box = (ComputedStyle) child;
      if (!box.isDisplayed() || box.formatter == null || !box.isNormalFlow()) {
        continue;
      }
      if (box.formatter.isTextFormatter()) {
        final TextFormatter text = (TextFormatter) box.formatter;
        final int[] widths = text.measureText();
        sums[0] = Math.max(sums[0], widths[0]);
        sums[1] += widths[1];
      } else if (box instanceof InlineBoxView && ((InlineBoxView) box).isForcesNewLine()) {
        sums[2] = Math.max(sums[2], sums[1]);
        sums[1] = 0;
      } else if (box instanceof InlineBoxView && !((InlineBoxView) box).isAtomic()) {
        box.resolveEdges(0);
        sums[1] += box.edges.left.total + box.margin.left.pixel;
        measureInline(box, sums);
        sums[1] += box.edges.right.total + box.margin.right.pixel;
      } else {
        final int[] size = new int[3];
        box.measure(size, 0, 5);
        sums[0] = Math.max(sums[0], size[0]);
        if (box.isBlock()) {
          sums[2] = Math.max(Math.max(sums[2], sums[1]), size[2]);
          sums[1] = 0;
        } else {
          sums[1] += size[2];
        }
      }
    }
  }

  public void paint(final Graphics2D g) {
    super.paint(g);
  }

  /**
   * Places the inline content of the view on lines.
   */
  private final class LineBuilder {
    private final int availWidth;
    private final int availHeight;
    private final BreakIterator breaker;

    /**
     * Top of the current line and, after finish, the height of all lines.
     */
    int y = 0;
    private LineBox line;
    private int x;
    private boolean afterSpace = true;
    private boolean firstLine = true;

    /**
     * The inline elements that are open at the current position, outermost first.
     */
    private final List open = new ArrayList();

    LineBuilder(final int availWidth, final int availHeight) {
      this.availWidth = availWidth;
      this.availHeight = availHeight;
      this.breaker = view.context.getLineBreakIterator();
      startLine();
    }

    private void startLine() {
      line = new LineBox(InlineFormatter.this);
      line.y = y;
      lines.add(line);
      x = firstLine ? textIndent() : 0;
      for (int i = 0; i < open.size(); i++) {
        final InlineBoxView box = (InlineBoxView) open.get(i);
        box.addFragment(new InlineBoxViewFragment(box, line, x));
      }
    }

    private int textIndent() {
      final CSSValueImpl value = view.getComputedValue(CSS_TEXT_INDENT);
      if (value == null) {
        return 0;
      }
      return new LengthProperty(value, view.context.getCssPixelResolutionValue(),
                                view.context.getPixelConversionFactor()).resolve(availWidth);
    }

    private boolean lineHasContent() {
      return !line.isEmpty() && x > 0;
    }

    private void breakLine() {
      closeFragments();
      finishLine();
      if (line.next == null) {
        final LineBox previous = line;
        firstLine = false;
        startLine();
        previous.next = line;
      }
    }

    private void closeFragments() {
      for (int i = 0; i < open.size(); i++) {
        final InlineBoxView box = (InlineBoxView) open.get(i);
        final InlineBoxViewFragment fragment = box.getLastInlineBoxViewFragment();
        if (fragment != null && fragment.getLineBox() == line) {
          fragment.width = x - fragment.x;
        }
      }
    }

    /**
     * Computes the height and baseline of the current line and aligns its content.
     */
    private void finishLine() {
      int above = 0;
      int below = 0;
      // the strut: the block's own font and line height
      final int[] strut = halfLeading(InlineFormatter.this);
      above = strut[0];
      below = strut[1];
      for (int i = 0; i < line.texts.size(); i++) {
        final TextLine text = (TextLine) line.texts.get(i);
        final int[] metrics = halfLeading(text.formatter);
        above = Math.max(above, metrics[0] - text.baselineShift);
        below = Math.max(below, metrics[1] + text.baselineShift);
      }
      for (int i = 0; i < line.atoms.size(); i++) {
        final LineBox.Atom atom = (LineBox.Atom) line.atoms.get(i);
        if (!atom.box.isForcesNewLine()) {
          above = Math.max(above, atom.box.getAtomBaseline());
          below = Math.max(below, atom.box.getMarginBoxHeight() - atom.box.getAtomBaseline());
        }
      }
      line.baseline = above;
      line.height = above + below;
      line.right = x;
      align();
      y += line.height;
    }

    /**
     * The space above and below the baseline a font takes with its line height.
     */
    private int[] halfLeading(final BoxFormatter formatter) {
      final int ascent = formatter.getFontAscent();
      final int descent = formatter.getFontDescent();
      final int lineHeight = lineHeight(formatter, ascent + descent);
      final int leading = lineHeight - ascent - descent;
      final int top = ascent + leading / 2;
      return new int[] {top, lineHeight - top};
    }

    private int lineHeight(final BoxFormatter formatter, final int fontHeight) {
      final CSSValueImpl value = formatter.view.getComputedValue(CSS_LINE_HEIGHT);
      final float fontSize = formatter.getFontSize();
      if (value != null) {
        if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
          return Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) * fontSize);
        }
        if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
          return Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) * fontSize / 100f);
        }
        if (value.isLengthOrPercentage()) {
          return new LengthProperty(value, view.context.getCssPixelResolutionValue(),
                                    view.context.getPixelConversionFactor()).pixel;
        }
      }
      return Math.max(fontHeight, Math.round(fontSize * view.context.getLineHeightNormalValue().floatValue()));
    }

    private void align() {
      final short align = view.getCSSNumericalStringValue(CSS_TEXT_ALIGN);
      final int free = availWidth - x;
      int shift = 0;
      if (align == CSS_CENTER) {
        shift = free / 2;
      } else if (align == CSS_RIGHT_NUM || align == CSS_END) {
        shift = free;
      }
      if (shift > 0) {
        for (int i = 0; i < line.texts.size(); i++) {
          ((TextLine) line.texts.get(i)).x += shift;
        }
        for (int i = 0; i < line.atoms.size(); i++) {
          ((LineBox.Atom) line.atoms.get(i)).x += shift;
        }
        for (BoxView box = view.getFirstChild(); box != null; box = box.iterateNextBoxViewNode()) {
          if (!box.isDescendantOf(view)) {
            break;
          }
          if (box instanceof InlineBoxView) {
            ((InlineBoxView) box).shiftFragments(line, shift);
          }
        }
        line.right += shift;
      }
    }

    void addChildren(final BoxView parent) {
      for (BoxView child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        add((ComputedStyle) child);
      }
    }

    private void add(final ComputedStyle box) {
      if (!box.isDisplayed() || box.formatter == null) {
        box.layout(x, y, availWidth, availHeight);
        return;
      }
      if (!box.isNormalFlow()) {
        placeOutOfFlow(box);
        return;
      }
      if (box.formatter.isTextFormatter()) {
        addText((ContentBox) box, (TextFormatter) box.formatter);
      } else if (box instanceof InlineBoxView && ((InlineBoxView) box).isForcesNewLine()) {
        final InlineBoxView br = (InlineBoxView) box;
        br.clearFragments();
        br.layout(0, 0, availWidth, availHeight);
        line.atoms.add(new LineBox.Atom(br, x, 0));
        br.line = line;
        afterSpace = true;
        breakLine();
      } else if (box instanceof InlineBoxView && !((InlineBoxView) box).isAtomic()) {
        final InlineBoxView inline = (InlineBoxView) box;
        inline.clearFragments();
        inline.resolveEdges(availWidth);
        x += inline.margin.left.pixel;
        inline.addFragment(new InlineBoxViewFragment(inline, line, x));
        x += inline.edges.left.total;
        open.add(inline);
        addChildren(inline);
        open.remove(open.size() - 1);
        x += inline.edges.right.total;
        inline.getLastInlineBoxViewFragment().width = x - inline.getLastInlineBoxViewFragment().x;
        x += inline.margin.right.pixel;
        inline.layout(0, 0, availWidth, availHeight);
      } else if (box instanceof InlineBoxView) {
        addAtom((InlineBoxView) box);
      } else {
        // a block inside inline content stands on lines of its own
        if (!line.isEmpty() || x > 0) {
          breakLine();
        }
        y = line.y;
        box.layout(0, y, availWidth, availHeight);
        y += box.getMarginBoxHeight();
        line.y = y;
        afterSpace = true;
      }
    }

    private void addAtom(final InlineBoxView box) {
      box.clearFragments();
      box.layout(0, 0, availWidth, availHeight);
      final int w = box.getMarginBoxWidth();
      if (x + w > availWidth && lineHasContent()) {
        breakLine();
      }
      line.atoms.add(new LineBox.Atom(box, x, w));
      box.line = line;
      x += w;
      afterSpace = false;
    }

    private void placeOutOfFlow(final ComputedStyle box) {
      box.layout(0, y, availWidth, availHeight);
      if (box.getFloatType(false) == 3) {
        box.position.x = availWidth - box.width - box.margin.right.pixel;
      }
    }

    private void addText(final ContentBox box, final TextFormatter formatter) {
      formatter.prepareText(afterSpace);
      final TextNode node = formatter.getTextNode();
      node.firstLine = null;
      final String text = node.getText();
      final boolean wraps = formatter.wraps();
      int pieceStart = 0;
      double pieceWidth = 0;
      breaker.setText(text);
      int segmentStart = breaker.first();
      for (int segmentEnd = breaker.next(); segmentEnd != BreakIterator.DONE; segmentEnd = breaker.next()) {
        final String segment = text.substring(segmentStart, segmentEnd);
        final boolean forced = segment.indexOf('\n') >= 0;
        final double fitWidth = formatter.measure(trimEnd(segment));
        if (wraps && x + pieceWidth + fitWidth > availWidth && (lineHasContent() || pieceWidth > 0)) {
          if (segmentStart > pieceStart) {
            addPiece(node, pieceStart, segmentStart, pieceWidth);
          }
          breakLine();
          pieceStart = segmentStart;
          pieceWidth = 0;
        }
        pieceWidth += formatter.measure(forced ? segment.replace('\n', ' ') : segment);
        if (forced) {
          addPiece(node, pieceStart, segmentEnd, pieceWidth);
          breakLine();
          pieceStart = segmentEnd;
          pieceWidth = 0;
        }
        segmentStart = segmentEnd;
      }
      if (pieceStart < text.length() || node.firstLine == null) {
        addPiece(node, pieceStart, text.length(), pieceWidth);
      }
      if (text.length() > 0) {
        afterSpace = text.charAt(text.length() - 1) == ' ';
      }
      box.resolveEdges(availWidth);
    }

    private void addPiece(final TextNode node, final int start, final int end, final double width) {
      final TextLine piece = new TextLine(node, start, end, line);
      piece.x = x;
      piece.width = (int) Math.round(width);
      piece.baselineShift = node.formatter.getBaselineShift();
      if (node.firstLine == null) {
        node.firstLine = piece;
      } else {
        node.getLastLine().next = piece;
      }
      line.texts.add(piece);
      x += piece.width;
    }

    private String trimEnd(final String segment) {
      int end = segment.length();
      while (end > 0 && WhiteSpaceManager.isWS(segment.charAt(end - 1))) {
        end--;
      }
      return segment.substring(0, end);
    }

    void finish() {
      closeFragments();
      finishLine();
      // a last line that only follows a line break, or the single line of an empty block, is
      // kept so the caret can stand in it; other empty trailing lines are dropped
      if (line.isEmpty() && lines.size() > 1 && !((LineBox) lines.get(lines.size() - 2)).endsWithBreak()) {
        y -= line.height;
        lines.remove(lines.size() - 1);
        ((LineBox) lines.get(lines.size() - 1)).next = null;
      }
      placeContent();
    }

    /**
     * Gives every inline box of the content its position and size from the pieces placed for it.
     */
    private void placeContent() {
      for (BoxView box = view.getFirstChild(); box != null && box.isDescendantOf(view);
           box = box.iterateNextBoxViewNode()) {
        if (box instanceof InlineBoxView) {
          ((InlineBoxView) box).placeOnLines(view);
        }
      }
    }
  }
}
