package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Answers the questions the spell checker asks about a place in the document: which language the
 * text there is in, and whether it is checked at all.
 * <p>
 * The language of an element is the one its styled document gives it (the nearest language
 * attribute); without one, the engine's current language is used. Checking is switched off for
 * an element whose computed <code>-ro-spellcheck</code> style is <code>none</code>.
 */
public class SpellCheckerToolkit {

  /**
   * The style property that switches spell checking off for an element.
   */
  public static final String SPELLCHECK_PROPERTY = "-ro-spellcheck";

  private final SpellChecker spellChecker;

  public SpellCheckerToolkit(SpellChecker spellChecker) {
    this.spellChecker = spellChecker;
  }

  /**
   * Returns the language of the text at the given point.
   */
  public String getLanguage(BoundaryPoint point) {
    return getLanguage(getElement(point));
  }

  /**
   * Returns the language of the text at the given point.
   */
  public String getLanguageAt(BoundaryPoint point) {
    return getLanguage(point);
  }

  /**
   * Returns the language of the given element: its declared or inherited language, else the
   * engine's current language, else null.
   */
  public String getLanguage(Element element) {
    String language = null;
    if (element != null) {
      XMLEditorKit editorKit = spellChecker.getEditorKit();
      CSSStyledDocument styledDocument = (editorKit != null) ? editorKit.getStyledDocument() : null;
      if (styledDocument != null) {
        language = styledDocument.getLanguage(element);
      }
    }
    if (language == null || language.length() == 0) {
      SpellCheckEngine engine = spellChecker.getEngine();
      language = (engine != null) ? engine.getLanguage() : null;
    }
    return language;
  }

  /**
   * Returns true if the element at the given point has spell checking switched off by the
   * <code>-ro-spellcheck: none</code> style.
   */
  public boolean isSpellCheckDisabled(BoundaryPoint point) {
    Element element = getElement(point);
    XMLEditorKit editorKit = spellChecker.getEditorKit();
    if (element != null && editorKit != null && editorKit.getStyledDocument() != null) {
      CSSStyleDeclaration style = editorKit.getStyledDocument().getComputedStyle(element);
      if (style != null) {
        CSSValue value = style.getPropertyCSSValue(SPELLCHECK_PROPERTY);
        return value != null && "none".equalsIgnoreCase(value.getCssText());
      }
    }
    return false;
  }

  /**
   * Returns true if the text at the given point is not to be checked: the point lies outside the
   * document's root element or checking is switched off there.
   */
  public boolean isExcludedFromCheck(BoundaryPoint point) {
    if (point == null || point.getContainer() == null) {
      return true;
    }
    XMLEditorKit editorKit = spellChecker.getEditorKit();
    Node root = (editorKit != null) ? editorKit.getDocumentRoot() : null;
    Node node = point.getContainer();
    while (node != null && node != root) {
      node = node.getParentNode();
    }
    if (root == null || node == null) {
      return true;
    }
    return isSpellCheckDisabled(point);
  }

  /**
   * Returns the element that holds the given point: the container itself, or the parent of a
   * text container.
   */
  private static Element getElement(BoundaryPoint point) {
    if (point != null) {
      Node node = point.getContainer();
      while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
        node = node.getParentNode();
      }
      return (Element) node;
    }
    return null;
  }
}
