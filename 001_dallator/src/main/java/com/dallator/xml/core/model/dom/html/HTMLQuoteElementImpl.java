/*
 * Reflects the cite attribute of a quotation element: setCite stores the given string with
 * setAttribute, and getCite returns the attribute text without normalizing it.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLQuoteElement;

public class HTMLQuoteElementImpl extends HTMLElementImpl implements HTMLQuoteElement {

  private static final long serialVersionUID = 3389026164337558674L;

  public HTMLQuoteElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLQuoteElement#setCite(java.lang.String)
   */
  @Override
  public void setCite(String cite) {
    // The string is stored as given, and no check is made on its form.
    setAttribute("cite", cite);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLQuoteElement#getCite()
   */
  @Override
  public String getCite() {
    return(getAttribute("cite"));
  }

}
