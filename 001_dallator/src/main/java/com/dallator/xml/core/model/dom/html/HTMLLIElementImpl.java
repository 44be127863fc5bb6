/*
 * Maps a list item's type and value onto its attributes. Type is kept as the raw string, and value
 * is written and read as an integer through the inherited int attribute helpers.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLLIElement;

public class HTMLLIElementImpl extends HTMLElementImpl implements HTMLLIElement {

  private static final long serialVersionUID = 2706628062032915724L;

  public HTMLLIElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLIElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLIElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLIElement#setValue(int)
   */
  @Override
  public void setValue(int value) {
    setIntAttribute("value", value);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLIElement#getValue()
   */
  @Override
  public int getValue() {
    // 0 is passed as the default to getIntAttribute here, unlike the ordered list's start, which
    // passes 1.
    return(getIntAttribute("value", 0));
  }

}
