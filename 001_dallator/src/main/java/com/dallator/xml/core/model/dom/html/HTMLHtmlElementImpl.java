/*
 * Root html element exposing the version attribute as a plain string property.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHtmlElement;

public class HTMLHtmlElementImpl extends HTMLElementImpl implements HTMLHtmlElement {

  private static final long serialVersionUID = 666312624551525887L;

  public HTMLHtmlElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHtmlElement#setVersion(java.lang.String)
   */
  @Override
  public void setVersion(String version) {
    // Stored exactly as given; getVersion returns the same text with no normalization.
    setAttribute("version", version);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHtmlElement#getVersion()
   */
  @Override
  public String getVersion() {
    return(getAttribute("version"));
  }

}
