/*
 * CSS white space processing for text: collapsing of white space runs for the white-space values
 * normal, nowrap and pre-line, and the test whether a text node holds nothing but white space
 * that can be dropped between block boxes. The styled document supplies the white-space and
 * display values of the nodes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import org.w3c.dom.Node;

public class WhiteSpaceManager implements CSSPropertyConstants {

  private CSSStyledDocument styledDocument;

  /**
   * In edit mode white space that ends a text is kept, so the caret can stand behind a typed
   * space.
   */
  private boolean editMode;

  public WhiteSpaceManager() {
  }

  public void setStyledDocument(final CSSStyledDocument document) {
    this.styledDocument = document;
  }

  void setDocument(final CSSStyledDocument document) {
    setStyledDocument(document);
  }

  void setEditMode(final boolean editMode) {
    this.editMode = editMode;
  }

  final boolean isEditMode() {
    return editMode;
  }

  /**
   * The white space characters of CSS: space, tab, line feed, form feed and carriage return.
   */
  public static boolean isWS(final char ch) {
    return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f';
  }

  public static boolean containsWhiteSpaceOnly(final String text) {
    for (int i = 0, n = text.length(); i < n; i++) {
      if (!isWS(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the white-space value collapses runs of white space.
   */
  static boolean collapses(final short whiteSpace) {
    return whiteSpace != CSS_PRE && whiteSpace != CSS_PRE_WRAP;
  }

  /**
   * Whether the white-space value keeps line feeds.
   */
  static boolean keepsLineFeeds(final short whiteSpace) {
    return whiteSpace == CSS_PRE || whiteSpace == CSS_PRE_WRAP || whiteSpace == CSS_PRE_LINE;
  }

  /**
   * Applies the white space rules of the white-space value to the text. With state 1 the text
   * follows white space, so white space at its start is dropped; collapsed runs become one space
   * and, outside pre-line, line feeds count as spaces.
   */
  public String doCSSWhiteSpaceProcessing(final Node node, final short state, final String text,
                                          final short whiteSpace, final String displayProperty) {
    if (text == null) {
      return "";
    }
    if (!collapses(whiteSpace)) {
      return text;
    }
    final boolean keepLineFeeds = keepsLineFeeds(whiteSpace);
    final StringBuffer result = new StringBuffer(text.length());
    boolean afterSpace = state == 1;
    for (int i = 0, n = text.length(); i < n; i++) {
      final char ch = text.charAt(i);
      if (keepLineFeeds && ch == '\n') {
        // spaces before a kept line feed are dropped
        while (result.length() > 0 && result.charAt(result.length() - 1) == ' ') {
          result.setLength(result.length() - 1);
        }
        result.append('\n');
        afterSpace = true;
      } else if (isWS(ch)) {
        if (!afterSpace) {
          result.append(' ');
          afterSpace = true;
        }
      } else {
        result.append(ch);
        afterSpace = false;
      }
    }
    return result.toString();
  }

  /**
   * True for a text node of white space only whose white space collapses, so that it shows
   * nothing between block boxes.
   */
  public boolean isCollapsible(final Node node) {
    if (node == null || (node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.CDATA_SECTION_NODE)) {
      return false;
    }
    final String text = node.getNodeValue();
    return text != null && containsWhiteSpaceOnly(text) && collapses(getWhiteSpace(node));
  }

  /**
   * True for an element whose children are only collapsible white space text, so it shows no
   * content.
   */
  public boolean containsIgnorableWSOnly(final Node node, final String displayProperty) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (getNumericValue(child, displayProperty) != CSS_NONE_NUM) {
          return false;
        }
      } else if (!isCollapsible(child)) {
        if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
          return false;
        }
      }
    }
    return true;
  }

  final short getWhiteSpace(final Node node) {
    return getNumericValue(node, CSS_WHITE_SPACE);
  }

  private short getNumericValue(final Node node, final String property) {
    if (styledDocument == null) {
      return CSS_NORMAL;
    }
    final ComputedCSSStyleDeclaration style = styledDocument.getComputedStyle2(node);
    final PropertyInterface value = style != null ? style.getPropertyDeclarationSimple(property) : null;
    return value != null ? value.getNumericalStringValue() : CSS_NORMAL;
  }
}
