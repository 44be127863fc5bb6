package com.dallator.edf.references;

import org.w3c.dom.Element;

/**
 * The elements of a new cross reference: the element that carries the reference, and the
 * element that wraps it when the reference is also a hyperlink (or null). The outer element is
 * the one inserted into the document.
 */
public class CrossReferenceContainer {

  private final Element referenceElement;
  private final Element wrapperElement;

  public CrossReferenceContainer(Element referenceElement, Element wrapperElement) {
    this.referenceElement = referenceElement;
    this.wrapperElement = wrapperElement;
  }

  /**
   * Returns the element that carries the reference.
   */
  public Element getReferenceElement() {
    return referenceElement;
  }

  /**
   * Returns the outermost element, the one to insert.
   */
  public Element getOuterElement() {
    return wrapperElement != null ? wrapperElement : referenceElement;
  }
}
