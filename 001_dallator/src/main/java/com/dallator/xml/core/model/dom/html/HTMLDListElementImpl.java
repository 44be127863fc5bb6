/*
 * Exposes the boolean "compact" attribute of a definition list through the HTMLDListElement
 * interface.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDListElement;

public class HTMLDListElementImpl extends HTMLElementImpl implements HTMLDListElement {

  private static final long serialVersionUID = -2130005642453038604L;

  public HTMLDListElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDListElement#setCompact(boolean)
   */
  @Override
  public void setCompact(boolean compact) {
    // The flag is stored as a boolean attribute and read back by getCompact through
    // getBooleanAttribute.
    setBooleanAttribute("compact", compact);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDListElement#getCompact()
   */
  @Override
  public boolean getCompact() {
    return(getBooleanAttribute("compact")); 
 }

}
