/*
 * Backs the body element's colour and background properties with attributes. Each setter writes
 * one lowercase attribute, and its getter reads the same one back unchanged. Unlike the color of
 * HTMLBaseFontElementImpl, none of these values passes through Utils.normalizeValue.
 * HTMLDocumentImpl.getBody finds the body as a child of the html root, and open and close on the
 * document replace its children; none of that touches the attributes here.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBodyElement;

public class HTMLBodyElementImpl extends HTMLElementImpl implements HTMLBodyElement {

  private static final long serialVersionUID = -940796878709607776L;

  public HTMLBodyElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setALink(java.lang.String)
   */
  @Override
  public void setALink(String aLink) {
    // aLink maps to "alink" and vLink to "vlink". The attribute names drop the camel case, and
    // each getter must use the same lowercase name as its setter.
    setAttribute("alink", aLink);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getALink()
   */
  @Override
  public String getALink() {
    return(getAttribute("alink"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setBackground(java.lang.String)
   */
  @Override
  public void setBackground(String background) {
    setAttribute("background", background);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getBackground()
   */
  @Override
  public String getBackground() {
    return(getAttribute("background"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setBgColor(java.lang.String)
   */
  @Override
  public void setBgColor(String bgColor) {
    // bgColor is stored as "bgcolor", and this class does no check that the text is a colour.
    setAttribute("bgcolor", bgColor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getBgColor()
   */
  @Override
  public String getBgColor() {
    return(getAttribute("bgcolor"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setLink(java.lang.String)
   */
  @Override
  public void setLink(String link) {
    setAttribute("link", link);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getLink()
   */
  @Override
  public String getLink() {
    return(getAttribute("link"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setText(java.lang.String)
   */
  @Override
  public void setText(String text) {
    setAttribute("text", text);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getText()
   */
  @Override
  public String getText() {
    return(getAttribute("text"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#setVLink(java.lang.String)
   */
  @Override
  public void setVLink(String vLink) {
    setAttribute("vlink", vLink);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBodyElement#getVLink()
   */
  @Override
  public String getVLink() {
    return(getAttribute("vlink"));
  }

}
