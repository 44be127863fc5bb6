/*
 * Holds the basefont color, face and size as attributes. Color and face are read back through
 * Utils.normalizeValue, while size is returned raw and stays a string rather than a number.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBaseFontElement;

public class HTMLBaseFontElementImpl extends HTMLElementImpl implements HTMLBaseFontElement {

  private static final long serialVersionUID = 676896183560867500L;

  public HTMLBaseFontElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#setColor(java.lang.String)
   */
  @Override
  public void setColor(String color) {
    setAttribute("color", color);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#getColor()
   */
  @Override
  public String getColor() {
    // Only the getter normalizes: setColor stores the text as passed, so setting a value and
    // reading it back may not give the identical string.
    return(Utils.normalizeValue(getAttribute("color")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#setFace(java.lang.String)
   */
  @Override
  public void setFace(String face) {
    setAttribute("face", face);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#getFace()
   */
  @Override
  public String getFace() {
    return(Utils.normalizeValue(getAttribute("face")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#setSize(java.lang.String)
   */
  @Override
  public void setSize(String size) {
    setAttribute("size", size);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseFontElement#getSize()
   */
  @Override
  public String getSize() {
    // Size is neither normalized nor parsed, so it comes back exactly as getAttribute holds it.
    return(getAttribute("size"));
  }

}
