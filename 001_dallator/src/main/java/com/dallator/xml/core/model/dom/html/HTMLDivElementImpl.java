/*
 * Exposes the "align" attribute of a div element, stored as given and read back through
 * Utils.normalizeValue.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDivElement;

public class HTMLDivElementImpl extends HTMLElementImpl implements HTMLDivElement {

  private static final long serialVersionUID = 2327098984177358833L;

  public HTMLDivElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDivElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDivElement#getAlign()
   */
  @Override
  public String getAlign() {
    // The getter normalizes while the setter does not, so the value read back need not equal the
    // value written.
    return(Utils.normalizeValue(getAttribute("align")));
  }

}
