/*
 * Reflects an ordered list's compact flag, start number and numbering type onto its attributes,
 * using the boolean, int and string attribute helpers respectively. Every read goes to the
 * attribute.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLOListElement;

public class HTMLOListElementImpl extends HTMLElementImpl implements HTMLOListElement {

  private static final long serialVersionUID = 2660856645458296042L;

  public HTMLOListElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#setCompact(boolean)
   */
  @Override
  public void setCompact(boolean compact) {
    setBooleanAttribute("compact", compact);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#getCompact()
   */
  @Override
  public boolean getCompact() {
    return(getBooleanAttribute("compact"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#setStart(int)
   */
  @Override
  public void setStart(int start) {
    setIntAttribute("start", start);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#getStart()
   */
  @Override
  public int getStart() {
    // 1 is passed as the default to getIntAttribute here, unlike the 0 used for a list item's
    // value.
    return(getIntAttribute("start", 1));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    // Type is stored as a raw string, and nothing limits it to particular numbering styles.
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOListElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

}
