/*
 * Exposes the color, face and size attributes of a font element. Color and face are read back
 * through Utils.normalizeValue, while size is returned exactly as stored. All three setters store
 * their argument unchanged.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLFontElement;

public class HTMLFontElementImpl extends HTMLElementImpl implements HTMLFontElement {

  private static final long serialVersionUID = -415914342045846318L;

  public HTMLFontElementImpl(HTMLDocumentImpl _owner, String _namespace, String _tagName) {
    super(_owner, _namespace, _tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#setColor(java.lang.String)
   */
  @Override
  public void setColor(String color) {
    setAttribute("color",  color);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#getColor()
   */
  @Override
  public String getColor() {
    return(Utils.normalizeValue(getAttribute("color")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#setFace(java.lang.String)
   */
  @Override
  public void setFace(String face) {
    setAttribute("face",  face);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#getFace()
   */
  @Override
  public String getFace() {
    return(Utils.normalizeValue(getAttribute("face")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#setSize(java.lang.String)
   */
  @Override
  public void setSize(String size) {
    setAttribute("size",  size);    
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFontElement#getSize()
   */
  @Override
  public String getSize() {
    // Unlike color and face, size is not normalized, so it comes back exactly as it was written.
    return(getAttribute("size"));
  }

}
