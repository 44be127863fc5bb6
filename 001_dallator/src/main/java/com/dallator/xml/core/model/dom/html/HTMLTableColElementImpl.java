/*
 * Reflects the attributes of a col or colgroup element. Strings go through setAttribute and
 * getAttribute, and span goes through the integer helpers. As in the table cell element, align and
 * valign pass through Utils.normalizeValue when read.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLTableColElement;

public class HTMLTableColElementImpl extends HTMLElementImpl implements HTMLTableColElement {

  private static final long serialVersionUID = 243865197880204372L;

  public HTMLTableColElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setCh(java.lang.String)
   */
  @Override
  public void setCh(String ch) {
    // The DOM name ch is stored under the attribute char, the same mapping the table cell uses.
    setAttribute("char", ch);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getCh()
   */
  @Override
  public String getCh() {
    return(getAttribute("char"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setChOff(java.lang.String)
   */
  @Override
  public void setChOff(String chOff) {
    // chOff is stored under charoff.
    setAttribute("charoff", chOff);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getChOff()
   */
  @Override
  public String getChOff() {
    return(getAttribute("charoff"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setSpan(int)
   */
  @Override
  public void setSpan(int span) {
    setIntAttribute("span", span);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getSpan()
   */
  @Override
  public int getSpan() {
    // span is read with 1 as the second argument of getIntAttribute, the same value used for cell
    // colspan and rowspan.
    return(getIntAttribute("span", 1));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setVAlign(java.lang.String)
   */
  @Override
  public void setVAlign(String vAlign) {
    setAttribute("valign", vAlign);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getVAlign()
   */
  @Override
  public String getVAlign() {
    // Only align and valign are normalized on reading; char, charoff and width come back exactly
    // as stored.
    return(Utils.normalizeValue(getAttribute("valign")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    // width is kept as a string, so values such as 50% or 120 are both stored unchanged.
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableColElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

}
