/*
 * Reflects a menu's compact flag through the inherited boolean attribute helpers, reading the
 * attribute on every call.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMenuElement;

public class HTMLMenuElementImpl extends HTMLElementImpl implements HTMLMenuElement {

  private static final long serialVersionUID = -921973578497321755L;

  public HTMLMenuElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMenuElement#setCompact(boolean)
   */
  @Override
  public void setCompact(boolean compact) {
    // Nothing is stored on the object itself; the flag lives only in the compact attribute.
    setBooleanAttribute("compact", compact);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMenuElement#getCompact()
   */
  @Override
  public boolean getCompact() {
    return(getBooleanAttribute("compact"));
  }

}
