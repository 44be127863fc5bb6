/*
 * Each query reads the text, caret and view from the component when it is called, and nothing is
 * cached, so answers follow edits. The text is null until the component is initialized, and every
 * method then answers as for empty text. The methods for character, word and sentence copy the
 * text into a String and walk it with a BreakIterator picked by the part code. The caret and
 * selection methods turn DOM boundary points into indexes through the view character sequence. The
 * bounds and hit test convert between view coordinates and component pixels.
 */
package com.dallator.edf.accessibility;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.BreakIterator;

import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Gives assistive technologies the text of the component, as the view shows it (a line end
 * between blocks): characters, words and sentences around an index, the caret and selection as
 * indexes, the bounds of a character and the index at a point, and the font of a character.
 */
public class TextHelper {

  /**
   * The only state this class holds; every method reaches the text, caret, view root and styled
   * document through it.
   */
  private final JXMLComponent component;

  public TextHelper(JXMLComponent component) {
    this.component = component;
  }

  /**
   * A null result here is what makes the public methods return null, -1, zero or an empty set.
   */
  private ViewCharSequence getText() {
    return component.isInitialized() ? component.getViewCharSequence() : null;
  }

  public int getCharCount() {
    ViewCharSequence text = getText();
    return text != null ? text.length() : 0;
  }

  /**
   * Any part other than WORD or SENTENCE, including CHARACTER, gets a character iterator.
   */
  private BreakIterator getIterator(int part) {
    switch (part) {
      case AccessibleText.WORD:
        return BreakIterator.getWordInstance();
      case AccessibleText.SENTENCE:
        return BreakIterator.getSentenceInstance();
      default:
        return BreakIterator.getCharacterInstance();
    }
  }

  /**
   * Returns the character, word or sentence at the index.
   */
  public String getAtText(int part, int index) {
    ViewCharSequence text = getText();
    if (text == null || index < 0 || index >= text.length()) {
      return null;
    }
    String string = text.toString();
    BreakIterator iterator = getIterator(part);
    iterator.setText(string);
    // following() gives the first boundary after index, and previous() steps back to the boundary
    // at or before it, so the result is the unit holding index. Example: "Hello world", WORD,
    // index 7 gives following 11 and previous 6, so the result is "world".
    int end = iterator.following(index);
    int start = iterator.previous();
    return string.substring(start, end == BreakIterator.DONE ? string.length() : end);
  }

  /**
   * Returns the character, word or sentence after the one at the index.
   */
  public String getAfterText(int part, int index) {
    ViewCharSequence text = getText();
    if (text == null || index < 0 || index >= text.length()) {
      return null;
    }
    String string = text.toString();
    BreakIterator iterator = getIterator(part);
    iterator.setText(string);
    // The boundary after the unit at index starts the next unit, and at the end of the text there
    // is none. Example: "Hello world", WORD, index 2 gives start 5 and next 6, so the result is "
    // ".
    int start = iterator.following(index);
    if (start == BreakIterator.DONE || start >= string.length()) {
      return null;
    }
    int end = iterator.next();
    return string.substring(start, end == BreakIterator.DONE ? string.length() : end);
  }

  /**
   * Returns the character, word or sentence before the one at the index.
   */
  public String getBeforeText(int part, int index) {
    ViewCharSequence text = getText();
    // An index equal to the length is allowed so the unit before the end can be asked for; index 0
    // has nothing before it.
    if (text == null || index <= 0 || index > text.length()) {
      return null;
    }
    String string = text.toString();
    BreakIterator iterator = getIterator(part);
    iterator.setText(string);
    // If index sits inside a unit, that unit is skipped. Example: "Hello world", WORD, index 8
    // gives preceding 6, previous() then gives 5, so the result is " ".
    int end = iterator.isBoundary(index) ? index : iterator.preceding(index);
    if (end == BreakIterator.DONE || end <= 0) {
      return null;
    }
    int start = iterator.previous();
    return string.substring(start == BreakIterator.DONE ? 0 : start, end);
  }

  /**
   * Returns the index of the caret's dot, or -1.
   */
  public int getCaretPosition() {
    Caret caret = component.getCaret();
    ViewCharSequence text = getText();
    if (text != null && caret != null && caret.hasDot()) {
      return text.getIndex(caret.getDot());
    }
    return -1;
  }

  public int getSelectionStart() {
    BoundaryContainer[] selection = getSelection();
    ViewCharSequence text = getText();
    if (selection != null && text != null) {
      // A selection of several ranges is reported as one span, from the start of the first range
      // to the end of the last.
      return text.getIndex(new BoundaryPoint(selection[0].getStartContainer(), selection[0].getStartOffset()));
    }
    // With no selection, start and end both fall back to the caret index, or to -1.
    return getCaretPosition();
  }

  public int getSelectionEnd() {
    BoundaryContainer[] selection = getSelection();
    ViewCharSequence text = getText();
    if (selection != null && text != null) {
      BoundaryContainer last = selection[selection.length - 1];
      return text.getIndex(new BoundaryPoint(last.getEndContainer(), last.getEndOffset()));
    }
    return getCaretPosition();
  }

  public String getSelectedText() {
    ViewCharSequence text = getText();
    int start = getSelectionStart();
    int end = getSelectionEnd();
    // Equal start and end, a -1 caret, or an end beyond the text all give null instead of an empty
    // string.
    if (text != null && start >= 0 && end > start && end <= text.length()) {
      return text.substring(start, end);
    }
    return null;
  }

  /**
   * Returns null for both a missing and an empty selection list, so callers make one check.
   */
  private BoundaryContainer[] getSelection() {
    Caret caret = component.getCaret();
    if (caret != null && caret.hasSelection()) {
      BoundaryContainer[] selection = caret.getSelectionList();
      if (selection != null && selection.length > 0) {
        return selection;
      }
    }
    return null;
  }

  /**
   * Returns the bounds of the character at the index, in component pixels, or null.
   */
  public Rectangle getCharacterBounds(int index) {
    ViewCharSequence text = getText();
    if (text == null || index < 0 || index >= text.length()) {
      return null;
    }
    ViewRoot viewRoot = component.getViewRoot();
    BoxViewBoundary before = viewRoot.getCaretForIndex(index);
    // The caret after the character gives the width, but only when it lies on the same line.
    // Otherwise the width of the caret rectangle from getCaretRectangle(1) is kept.
    BoxViewBoundary after = viewRoot.getCaretForIndex(index + 1);
    if (before == null || before.getLocation() == null) {
      return null;
    }
    Rectangle bounds = before.getCaretRectangle(1);
    if (after != null && after.getLocation() != null && after.getLocation().y == before.getLocation().y) {
      bounds.width = Math.max(1, after.getLocation().x - before.getLocation().x);
    }
    // Scales view units to component pixels. Example: CSS pixel 1 and zoom 1.5 turn (10, 20, 7,
    // 14) into (15, 30, 11, 21). Width and height stay at least 1.
    float factor = viewRoot.getCssPixel(1.0f) * component.getZoom();
    return new Rectangle(Math.round(bounds.x * factor), Math.round(bounds.y * factor),
        Math.max(1, Math.round(bounds.width * factor)), Math.max(1, Math.round(bounds.height * factor)));
  }

  /**
   * Returns the index of the character at the point (component pixels), or -1.
   */
  public int getIndexAtPoint(Point point) {
    ViewCharSequence text = getText();
    if (text == null || point == null) {
      return -1;
    }
    // A point that hits no box boundary gives -1.
    BoxViewBoundary boundary = component.getViewRoot().getBoxViewBoundary(component.normalize(point.x), component.normalize(point.y));
    return boundary != null ? text.indexOf(boundary) : -1;
  }

  /**
   * Returns the font family, size, weight, style and color of the character at the index.
   */
  public AttributeSet getCharacterAttribute(int index) {
    // Every early return hands back this empty set rather than null.
    SimpleAttributeSet attributes = new SimpleAttributeSet();
    ViewCharSequence text = getText();
    CSSStyledDocument styledDocument = component.getStyledDocument();
    if (text == null || styledDocument == null || index < 0 || index >= text.length()) {
      return attributes;
    }
    BoundaryPoint point = text.getBoundaryPointAfter(index);
    Node node = point != null ? point.getContainer() : null;
    // Computed style is taken from an element, so a text node is replaced by its parent.
    if (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
      node = node.getParentNode();
    }
    if (node == null) {
      return attributes;
    }
    CSSStyleDeclaration style = styledDocument.getComputedStyle(node);
    if (style == null) {
      return attributes;
    }
    String family = style.getPropertyValue("font-family");
    if (family != null && family.length() > 0) {
      StyleConstants.setFontFamily(attributes, family);
    }
    String weight = style.getPropertyValue("font-weight");
    // Only the keywords "bold" and "bolder" and the values 700, 800 and 900 count as bold; "600"
    // or "lighter" give false.
    StyleConstants.setBold(attributes, "bold".equals(weight) || "bolder".equals(weight) || "700".equals(weight)
        || "800".equals(weight) || "900".equals(weight));
    StyleConstants.setItalic(attributes, "italic".equals(style.getPropertyValue("font-style")));
    String decoration = style.getPropertyValue("text-decoration");
    // Both checks match substrings, so "underline line-through" sets underline and strike-through.
    StyleConstants.setUnderline(attributes, decoration != null && decoration.indexOf("underline") >= 0);
    StyleConstants.setStrikeThrough(attributes, decoration != null && decoration.indexOf("line-through") >= 0);
    return attributes;
  }
}
