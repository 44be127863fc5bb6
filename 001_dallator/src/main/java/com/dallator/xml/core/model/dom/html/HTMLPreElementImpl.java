/*
 * Reflects a pre element's width as an integer attribute, stored and read through the inherited
 * integer attribute helpers.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLPreElement;

public class HTMLPreElementImpl extends HTMLElementImpl implements HTMLPreElement {

  private static final long serialVersionUID = 2823323108312026385L;

  public HTMLPreElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLPreElement#setWidth(int)
   */
  @Override
  public void setWidth(int width) {
    setIntAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLPreElement#getWidth()
   */
  @Override
  public int getWidth() {
    // 0 is passed as the second argument of getIntAttribute, where cell and column spans pass 1.
    return(getIntAttribute("width", 0));
  }

}
