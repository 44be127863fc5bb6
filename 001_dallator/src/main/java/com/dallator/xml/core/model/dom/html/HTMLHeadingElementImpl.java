/*
 * Heading element whose one extra property, align, reads and writes the align attribute.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHeadingElement;

public class HTMLHeadingElementImpl extends HTMLElementImpl implements HTMLHeadingElement {

  private static final long serialVersionUID = -48855293934082752L;

  /**
   * Arguments go unchanged to HTMLElementImpl.
   */
  public HTMLHeadingElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHeadingElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHeadingElement#getAlign()
   */
  @Override
  public String getAlign() {
    // The setter stores the text unchanged; only reading passes it through Utils.normalizeValue.
    return(Utils.normalizeValue(getAttribute("align")));
  }

}
