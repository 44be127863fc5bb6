/*
 * Exposes a line break element's clear attribute as the DOM clear property. The setter stores the
 * string unchanged, while the getter returns it through Utils.normalizeValue, so a read may differ
 * from what was written.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBRElement;

public class HTMLBRElementImpl extends HTMLElementImpl implements HTMLBRElement {

  private static final long serialVersionUID = 2907724786310075465L;

  public HTMLBRElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBRElement#setClear(java.lang.String)
   */
  @Override
  public void setClear(String clear) {
    setAttribute("clear", clear);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBRElement#getClear()
   */
  @Override
  public String getClear() {
    return(Utils.normalizeValue(getAttribute("clear")));
  }

}
