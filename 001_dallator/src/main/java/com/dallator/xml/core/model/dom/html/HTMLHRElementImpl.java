/*
 * Horizontal rule element. Align, size and width are string attributes, with only align read
 * through Utils.normalizeValue, and noShade is a presence-only boolean attribute handled by the
 * base class helpers.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHRElement;

public class HTMLHRElementImpl extends HTMLElementImpl implements HTMLHRElement {

  private static final long serialVersionUID = 3280805211502982369L;

  public HTMLHRElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#setNoShade(boolean)
   */
  @Override
  public void setNoShade(boolean noShade) {
    // True writes noshade="noshade"; false removes the attribute, and does nothing if it is
    // already absent.
    setBooleanAttribute("noshade", noShade);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#getNoShade()
   */
  @Override
  public boolean getNoShade() {
    // Reads presence only, so an attribute written as noshade="false" in the markup still yields
    // true.
    return(getBooleanAttribute("noshade"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#setSize(java.lang.String)
   */
  @Override
  public void setSize(String size) {
    setAttribute("size", size);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#getSize()
   */
  @Override
  public String getSize() {
    // Size stays a string; no integer parsing or default applies, unlike the int helpers of the
    // base class.
    return(getAttribute("size"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHRElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

}
