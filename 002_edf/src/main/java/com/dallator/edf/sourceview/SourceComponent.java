package com.dallator.edf.sourceview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JEditorPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * The component that shows and edits the source text inside a {@link JEditTextArea}. Lines are
 * not wrapped. It can mark the caret line with a background colour and draw a frame around the
 * bracket that matches the one before the caret.
 */
public class SourceComponent extends JEditorPane {

  private static final String BRACKETS = "()[]{}<>";

  private Color lineHighlightColor;
  private Color bracketHighlightColor;
  private Object lineTag;
  private Object bracketTag;

  public SourceComponent() {
    super();
    setEditorKit(new SyntaxHighlighter());
    addCaretListener(new CaretListener() {
      public void caretUpdate(CaretEvent event) {
        updateHighlights();
      }
    });
  }

  /**
   * Lines are never wrapped; the component is as wide as its longest line or its viewport.
   */
  public boolean getScrollableTracksViewportWidth() {
    return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
  }

  /**
   * Sets the background colour of the caret line, or null for none.
   */
  public void setLineHighlightColor(Color color) {
    lineHighlightColor = color;
    updateHighlights();
  }

  public Color getLineHighlightColor() {
    return lineHighlightColor;
  }

  /**
   * Sets the frame colour of the bracket matching the one before the caret, or null for none.
   */
  public void setBracketHighlightColor(Color color) {
    bracketHighlightColor = color;
    updateHighlights();
  }

  public Color getBracketHighlightColor() {
    return bracketHighlightColor;
  }

  public void setDocument(Document document) {
    lineTag = null;
    bracketTag = null;
    super.setDocument(document);
    if (getHighlighter() != null) {
      getHighlighter().removeAllHighlights();
    }
    updateHighlights();
  }

  private void updateHighlights() {
    Highlighter highlighter = getHighlighter();
    if (highlighter == null) {
      return;
    }
    if (lineTag != null) {
      highlighter.removeHighlight(lineTag);
      lineTag = null;
    }
    if (bracketTag != null) {
      highlighter.removeHighlight(bracketTag);
      bracketTag = null;
    }
    Document document = getDocument();
    int caret = getCaretPosition();
    try {
      if (lineHighlightColor != null && getSelectionStart() == getSelectionEnd()) {
        Element root = document.getDefaultRootElement();
        Element line = root.getElement(root.getElementIndex(caret));
        lineTag = highlighter.addHighlight(line.getStartOffset(), line.getStartOffset(), new LinePainter());
      }
      if (bracketHighlightColor != null) {
        int match = findMatchingBracket(caret - 1);
        if (match >= 0) {
          bracketTag = highlighter.addHighlight(match, match + 1, new FramePainter());
        }
      }
    } catch (BadLocationException exc) {
      // The caret lies outside the text while it is being replaced; nothing is marked then.
    }
    repaint();
  }

  /**
   * Returns the offset of the bracket that matches the bracket at the given offset, counting
   * nested pairs of the same kind, or -1 if there is no bracket at the offset or no match.
   */
  int findMatchingBracket(int offset) {
    Document document = getDocument();
    if (offset < 0 || offset >= document.getLength()) {
      return -1;
    }
    String text;
    try {
      text = document.getText(0, document.getLength());
    } catch (BadLocationException exc) {
      return -1;
    }
    char c = text.charAt(offset);
    int index = BRACKETS.indexOf(c);
    if (index < 0) {
      return -1;
    }
    boolean forward = (index % 2) == 0;
    char other = BRACKETS.charAt(forward ? index + 1 : index - 1);
    int depth = 0;
    int step = forward ? 1 : -1;
    for (int i = offset; i >= 0 && i < text.length(); i += step) {
      char current = text.charAt(i);
      if (current == c) {
        depth++;
      } else if (current == other) {
        depth--;
        if (depth == 0) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Fills the whole width of the caret line.
   */
  class LinePainter implements Highlighter.HighlightPainter {

    public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent component) {
      try {
        Rectangle r = component.modelToView(p0);
        if (r != null && lineHighlightColor != null) {
          g.setColor(lineHighlightColor);
          g.fillRect(0, r.y, component.getWidth(), r.height);
        }
      } catch (BadLocationException exc) {
        // The line is gone; it is marked again on the next caret move.
      }
    }
  }

  /**
   * Draws a frame around one character.
   */
  class FramePainter implements Highlighter.HighlightPainter {

    public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent component) {
      try {
        Rectangle r0 = component.modelToView(p0);
        Rectangle r1 = component.modelToView(p1);
        if (r0 != null && r1 != null && bracketHighlightColor != null) {
          g.setColor(bracketHighlightColor);
          g.drawRect(r0.x, r0.y, Math.max(1, r1.x - r0.x - 1), r0.height - 1);
        }
      } catch (BadLocationException exc) {
        // The bracket is gone; it is marked again on the next caret move.
      }
    }
  }
}
