/*
 * Reflects an option group's disabled flag and label onto its attributes, the flag through the
 * boolean helpers and the label as a plain string.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLOptGroupElement;

public class HTMLOptGroupElementImpl extends HTMLElementImpl implements HTMLOptGroupElement {

  private static final long serialVersionUID = 1385677921830368431L;

  public HTMLOptGroupElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptGroupElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    // Only the group's own attribute is set; the options inside it are left unchanged.
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptGroupElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptGroupElement#setLabel(java.lang.String)
   */
  @Override
  public void setLabel(String label) {
    // Label is stored as given, and getLabel returns this attribute, not the text of any child.
    setAttribute("label", label);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLOptGroupElement#getLabel()
   */
  @Override
  public String getLabel() {
    return(getAttribute("label"));
  }

}
