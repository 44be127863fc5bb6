package com.dallator.edf.sourceview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;

/**
 * A scrollable text area for source text. The text lives in a {@link SourceComponent} inside a
 * scroll pane; this component forwards the text, caret, selection, key and focus listener calls to
 * it.
 */
public class JEditTextArea extends JComponent {

  private final SourceComponent contentComponent;
  private final JScrollPane scrollPane;
  private int preferredColumns;
  private int preferredRows;

  public JEditTextArea() {
    super();
    setLayout(new BorderLayout());
    contentComponent = new SourceComponent();
    scrollPane = new JScrollPane(contentComponent);
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Returns the component that shows and edits the text.
   */
  public SourceComponent getContentComponent() {
    return contentComponent;
  }

  public SyntaxDocument getDocument() {
    return (SyntaxDocument) contentComponent.getDocument();
  }

  public void setDocument(SyntaxDocument document) {
    contentComponent.setDocument(document);
  }

  public String getText() {
    return contentComponent.getText();
  }

  public void setText(String text) {
    contentComponent.setText(text);
  }

  public boolean isEditable() {
    return contentComponent.isEditable();
  }

  public void setEditable(boolean editable) {
    contentComponent.setEditable(editable);
  }

  public int getCaretPosition() {
    return contentComponent.getCaretPosition();
  }

  public void setCaretPosition(int position) {
    contentComponent.setCaretPosition(Math.max(0, Math.min(position, contentComponent.getDocument().getLength())));
  }

  /**
   * Returns the line of the caret, counting from zero.
   */
  public int getCaretLine() {
    return getLineOfOffset(getCaretPosition());
  }

  /**
   * Returns the line that holds the given offset, counting from zero.
   */
  public int getLineOfOffset(int offset) {
    return contentComponent.getDocument().getDefaultRootElement().getElementIndex(offset);
  }

  /**
   * Returns the offset of the first character of a line, or -1 for a line that does not exist.
   */
  public int getLineStartOffset(int line) {
    Element root = contentComponent.getDocument().getDefaultRootElement();
    if (line < 0 || line >= root.getElementCount()) {
      return -1;
    }
    return root.getElement(line).getStartOffset();
  }

  /**
   * Selects the text between the two offsets and scrolls it into view.
   */
  public void select(int start, int end) {
    contentComponent.select(start, end);
    try {
      Rectangle r = contentComponent.modelToView(start);
      if (r != null) {
        contentComponent.scrollRectToVisible(r);
      }
    } catch (BadLocationException exc) {
      // The selection is outside the text; nothing to scroll to.
    }
  }

  public String getSelectedText() {
    return contentComponent.getSelectedText();
  }

  public void addCaretListener(CaretListener listener) {
    contentComponent.addCaretListener(listener);
  }

  public void removeCaretListener(CaretListener listener) {
    contentComponent.removeCaretListener(listener);
  }

  /**
   * Key listeners go to the content component, which holds the keyboard focus.
   */
  public synchronized void addKeyListener(KeyListener listener) {
    contentComponent.addKeyListener(listener);
  }

  public synchronized void removeKeyListener(KeyListener listener) {
    contentComponent.removeKeyListener(listener);
  }

  /**
   * Focus listeners go to the content component too: it is the component that gains and loses
   * the focus.
   */
  public synchronized void addFocusListener(FocusListener listener) {
    contentComponent.addFocusListener(listener);
  }

  public synchronized void removeFocusListener(FocusListener listener) {
    contentComponent.removeFocusListener(listener);
  }

  public synchronized FocusListener[] getFocusListeners() {
    return contentComponent.getFocusListeners();
  }

  public void requestFocus() {
    contentComponent.requestFocus();
  }

  public boolean requestFocusInWindow() {
    return contentComponent.requestFocusInWindow();
  }

  /**
   * Scrolls the view by the given number of lines, down for positive numbers.
   */
  public void scrollLines(int lines) {
    JViewport viewport = scrollPane.getViewport();
    FontMetrics metrics = contentComponent.getFontMetrics(contentComponent.getFont());
    Point position = viewport.getViewPosition();
    int maxY = Math.max(0, contentComponent.getHeight() - viewport.getExtentSize().height);
    position.y = Math.max(0, Math.min(maxY, position.y + lines * metrics.getHeight()));
    viewport.setViewPosition(position);
  }

  public void setSelectionColor(Color color) {
    if (color != null) {
      contentComponent.setSelectionColor(color);
    }
  }

  /**
   * Sets the look of the caret: visible at all, blinking, as a block one character wide, and
   * its colour (null keeps the current colour).
   */
  public void setCaretSettings(boolean visible, boolean blinks, boolean block, Color color) {
    if (color != null) {
      contentComponent.setCaretColor(color);
    }
    Caret caret = contentComponent.getCaret();
    if (caret != null) {
      caret.setBlinkRate(blinks ? 500 : 0);
      caret.setVisible(visible);
    }
    if (block) {
      FontMetrics metrics = contentComponent.getFontMetrics(contentComponent.getFont());
      contentComponent.putClientProperty("caretWidth", Integer.valueOf(metrics.charWidth('m')));
    } else {
      contentComponent.putClientProperty("caretWidth", null);
    }
  }

  public void setLineHighlight(Color color) {
    contentComponent.setLineHighlightColor(color);
  }

  public void setBracketHighlight(Color color) {
    contentComponent.setBracketHighlightColor(color);
  }

  /**
   * Sets the preferred size in characters; zero columns or rows leave that size to the layout.
   */
  public void setPreferredCharacterSize(int columns, int rows) {
    this.preferredColumns = columns;
    this.preferredRows = rows;
    revalidate();
  }

  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    if (!isPreferredSizeSet() && (preferredColumns > 0 || preferredRows > 0)) {
      FontMetrics metrics = contentComponent.getFontMetrics(contentComponent.getFont());
      if (preferredColumns > 0) {
        size.width = preferredColumns * metrics.charWidth('m');
      }
      if (preferredRows > 0) {
        size.height = preferredRows * metrics.getHeight();
      }
    }
    return size;
  }
}
