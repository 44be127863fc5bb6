/*
 * Exposes a paragraph element's align property as its align attribute, storing the string
 * unchanged and reading it back through Utils.normalizeValue.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLParagraphElement;

public class HTMLParagraphElementImpl extends HTMLElementImpl implements HTMLParagraphElement {

  private static final long serialVersionUID = -1683916567139093971L;

  public HTMLParagraphElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParagraphElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParagraphElement#getAlign()
   */
  @Override
  public String getAlign() {
    // The read passes the raw attribute through Utils.normalizeValue before returning it, while
    // setAlign writes the caller's string as given.
    return(Utils.normalizeValue(getAttribute("align")));
  }

}
