/*
 * The text of one text box after white space processing, with the lines the inline formatter
 * split it into. A TextNode is the owner of a TextRenderer, which styles and paints the text.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;
import java.awt.font.LineMetrics;

/**
 * Keeps a box's text in step with its renderer and with the chain of TextLine objects that layout
 * links from firstLine. Line box and bounds come from that chain. Before layout, while firstLine
 * is null, the bounds fall back to the view's content rectangle and the line box is null. The node
 * covers the whole text, so its offset is always 0.
 */
public class TextNode extends TextSegment {

  final TextFormatter formatter;
  String text = "";
  TextLine firstLine;
  final TextRenderer renderer;

  TextNode(final TextFormatter formatter) {
    this.formatter = formatter;
    this.renderer = new TextRenderer(this);
  }

  void setText(final String text) {
    this.text = text;
    // The renderer keeps its own copy of the text, so writing the field without this call would
    // leave the painted text stale.
    renderer.setText(text);
  }

  public String getText() {
    return text;
  }

  public int getTextOffset() {
    return 0;
  }

  public ContentBox getContentBox() {
    return (ContentBox) formatter.getView();
  }

  public boolean isLeftToRight() {
    // Direction is compared by numeric code, so any value other than rtl counts as left to right.
    return formatter.getView().getCSSNumericalStringValue(BoxFormatter.CSS_DIRECTION) != BoxFormatter.CSS_RTL;
  }

  public boolean hasLines() {
    return firstLine != null;
  }

  public TextLine getFirstLine() {
    return firstLine;
  }

  final TextLine getLastLine() {
    TextLine line = firstLine;
    // The lines form a singly linked list, so this walks every line; it returns null when there
    // are none.
    while (line != null && line.next != null) {
      line = line.next;
    }
    return line;
  }

  public LineBox getLineBox() {
    return firstLine != null ? firstLine.getLineBox() : null;
  }

  public Rectangle getAbsoluteBounds() {
    if (firstLine == null) {
      return formatter.getView().getContent();
    }
    final Rectangle result = firstLine.getAbsoluteBounds();
    // Each line's rectangle is added to the first, so two lines at y 0–12 and y 12–24 give one
    // rectangle from y 0 to 24.
    for (TextLine line = firstLine.next; line != null; line = line.next) {
      result.add(line.getAbsoluteBounds());
    }
    return result;
  }

  public LineMetrics getLineMetrics() {
    // Measured over the whole text with the formatter's font and the view context's font render
    // context.
    return formatter.getFont().getLineMetrics(text, formatter.view.context.getFontRenderContext());
  }
}
