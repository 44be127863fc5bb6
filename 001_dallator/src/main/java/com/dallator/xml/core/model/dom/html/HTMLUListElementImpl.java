/*
 * An unordered list element with two properties stored as attributes: compact as a boolean
 * attribute through the inherited helpers, and type as a plain string.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLUListElement;

public class HTMLUListElementImpl extends HTMLElementImpl implements HTMLUListElement {

  private static final long serialVersionUID = -3927110189408205075L;

  public HTMLUListElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLUListElement#setCompact(boolean)
   */
  @Override
  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLUListElement#getCompact()
   */
  @Override
  public boolean getCompact() {
    return(getBooleanAttribute("compact"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLUListElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLUListElement#getType()
   */
  @Override
  public String getType() {
    // type is returned as stored, without the trimming and lower-casing that Utils.normalizeValue
    // applies to align values elsewhere.
    return(getAttribute("type"));
  }

}
