/*
 * Exposes the boolean "compact" attribute of a directory list through the HTMLDirectoryElement
 * interface.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLDirectoryElement;

public class HTMLDirectoryElementImpl extends HTMLElementImpl implements HTMLDirectoryElement {

  private static final long serialVersionUID = -1010376135190194454L;

  public HTMLDirectoryElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDirectoryElement#setCompact(boolean)
   */
  @Override
  public void setCompact(boolean compact) {
    // Stored as a boolean attribute, which getCompact reads back through getBooleanAttribute.
    setBooleanAttribute("compact", compact);

  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLDirectoryElement#getCompact()
   */
  @Override
  public boolean getCompact() {
    return(getBooleanAttribute("compact")); 
  }

  
}
