/*
 * The part of a text box's text that stands on one line box: the characters from start to end of
 * the box's text, placed at x on the line, with its own renderer for painting and hit tests.
 */
package com.dallator.xml.core.view.css;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public class TextLine extends TextNode {

  private final TextNode owner;
  final int start;
  final int end;
  private final LineBox line;

  /**
   * x relative to the content origin of the block of the line.
   */
  int x;
  int width;
  TextLine next;

  /**
   * Shift of the baseline for vertical-align sub and super, positive downwards.
   */
  int baselineShift;

  TextLine(final TextNode owner, final int start, final int end, final LineBox line) {
    super(owner.formatter);
    this.owner = owner;
    this.start = start;
    this.end = end;
    this.line = line;
    setText(owner.text.substring(start, end));
  }

  public int getTextOffset() {
    return start;
  }

  public int getStartOffset() {
    return start;
  }

  public TextLine getNextLine() {
    return next;
  }

  public LineBox getLineBox() {
    return line;
  }

  final boolean containsIndex(final int index) {
    return index >= start && index <= end;
  }

  /**
   * The absolute x of the caret before the character at index of the box's text.
   */
  final int getCaretX(final int index) {
    if (end == start) {
      // an empty line (e.g. a text emptied by a deletion) has no text to measure
      return line.getAbsoluteX() + x;
    }
    final int local = Math.max(0, Math.min(end, index) - start);
    return line.getAbsoluteX() + x + Math.round(renderer.getCaretX(local));
  }

  /**
   * The index in the box's text nearest to the absolute x.
   */
  final int hitTest(final int absoluteX) {
    if (end == start) {
      return start;
    }
    return start + renderer.hitTestIndex(absoluteX - line.getAbsoluteX() - x);
  }

  final int getAbsoluteBaseline() {
    return line.getAbsoluteY() + line.baseline + baselineShift;
  }

  public Rectangle getAbsoluteBounds() {
    final int ascent = formatter.getFontAscent();
    return new Rectangle(line.getAbsoluteX() + x, getAbsoluteBaseline() - ascent, width,
                         ascent + formatter.getFontDescent());
  }

  void paint(final Graphics2D g) {
    renderer.paint(g, line.getAbsoluteX() + x, getAbsoluteBaseline());
  }
}
