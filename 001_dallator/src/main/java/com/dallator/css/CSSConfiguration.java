/*
 * Declares the questions that selector matching and style lookup put to the document model: which
 * attribute of a DOM element holds inline style, its id, its class names or its language, what
 * language an element has, and whether selectors match it case-sensitively. Every method takes a
 * standard DOM Attr, Element or Node, so one implementation can describe HTML or any other markup
 * vocabulary without the caller knowing which.
 */
package com.dallator.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The interface holds no state; each implementation carries the mapping from attribute names to
 * selector roles. By its contract getLanguage hands back fallBack when the element declares no
 * language, so a caller can pass an inherited or default value and get a usable answer.
 * useCaseSensitiveSelector takes a Node rather than an Element so the same question can be put for
 * an attribute node as well as an element.
 */
public interface CSSConfiguration {

  /**
   * Checks whether the given attribute declares style information of the
   * element or not.
   *
   * @param attribute The attribute definition to check for CSS attributes
   *
   * @return true if the given attribute declares style information of the
   *         element
   */
  boolean isStyleAttribute(final Attr attribute);

  /**
   * Checks whether the given attribute declares the identifier for styling using
   * "id" for the selector or not. This is useful for Non-HTML Element interface
   * implementations, where the default mapping is not "id" attribute.
   *
   * @param attribute The attribute definition to check for the "id" of the
   *                  element
   *
   * @return true if the given attribute declares the name of the element using
   *         "id"
   */
  boolean isIdAttribute(final Attr attribute);

  /**
   * Checks whether the given attribute declares the class of the element for
   * styling using "class" as a selector or not. This is useful for Non-HTML
   * Element interface implementations, where the default mapping is not "class"
   * attribute.
   *
   * @param attribute The attribute definition to check for the "class" of the
   *                  element
   *
   * @return true if the given attribute declares the class of the element
   *         using "class"
   */
  boolean isClassAttribute(final Attr attribute);

  /**
   * Checks whether the given attribute declares the language declaration,
   * mostly "lang" as used in HTML.
   *
   * @param attribute The attribute to check for the language declaration
   *
   * @return true if the given attribute is the language declaration, otherwise
   *         false
   */
  boolean isLanguageAttribute(final Attr attribute);

  /**
   * Returns the language declaration for the given Element, or the given
   * fallback language.
   *
   * @param element  The element to extract language information from, if it
   *                 exists on the given element
   * @param fallBack The default language declaration used
   *
   * @return The language declaration of the given element or the default
   *         language
   */
  String getLanguage(final Element element, final String fallBack);

  /**
   * Checks whether selectors are matched case-sensitively for the given node
   * or not.
   *
   * @param node Either an element or an attribute node
   *
   * @return true if selectors are case-sensitive for the given node
   */
  boolean useCaseSensitiveSelector(final Node node);
}
