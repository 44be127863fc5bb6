/*
 * A title element whose text property is its whole text content. getText joins all descendant
 * text, and setText replaces every child with one text node holding the new text.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLTitleElement;

public class HTMLTitleElementImpl extends HTMLElementImpl implements HTMLTitleElement {

  private static final long serialVersionUID = -4199441240524931522L;

  public HTMLTitleElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTitleElement#getText()
   */
  @Override
  public String getText() {
    return(getTextContent());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTitleElement#setText(java.lang.String)
   */
  @Override
  public void setText(String text) {
    setTextContent(text);
  }

}
