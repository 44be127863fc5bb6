/*
 * Image element whose properties map one to one onto lowercase attributes. String properties store
 * and return the attribute text, align goes through Utils.normalizeValue when read, and isMap is a
 * boolean attribute handled by the base class helpers. Dimensions, border and spacing stay
 * strings, so no numeric parsing or range check happens here, unlike the int helpers of
 * HTMLElementImpl.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLImageElement;

public class HTMLImageElementImpl extends HTMLElementImpl implements HTMLImageElement {

  private static final long serialVersionUID = 1923998828740703004L;

  public HTMLImageElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setLowSrc(java.lang.String)
   */
  @Override
  public void setLowSrc(String lowSrc) {
    // The camel-case property maps to the all-lowercase attribute lowsrc; getLowSrc reads the same
    // name, so the two strings must change together.
    setAttribute("lowsrc", lowSrc);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getLowSrc()
   */
  @Override
  public String getLowSrc() {
    return(getAttribute("lowsrc"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    // Name is a plain attribute here; nothing in this class keeps it unique among elements.
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getAlign()
   */
  @Override
  public String getAlign() {
    // Only align is read through Utils.normalizeValue; alt, src and the other string properties
    // come back as stored.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setAlt(java.lang.String)
   */
  @Override
  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getAlt()
   */
  @Override
  public String getAlt() {
    return(getAttribute("alt"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setBorder(java.lang.String)
   */
  @Override
  public void setBorder(String border) {
    // Border, height, width, hspace and vspace are all kept as strings, so a value such as 50% is
    // stored without parsing or range checks.
    setAttribute("border", border);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getBorder()
   */
  @Override
  public String getBorder() {
    return(getAttribute("border"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getHeight()
   */
  @Override
  public String getHeight() {
    return(getAttribute("height"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setHspace(java.lang.String)
   */
  @Override
  public void setHspace(String hspace) {
    setAttribute("hspace", hspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getHspace()
   */
  @Override
  public String getHspace() {
    return(getAttribute("hspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setIsMap(boolean)
   */
  @Override
  public void setIsMap(boolean isMap) {
    // True writes ismap="ismap"; false removes the attribute if present, so this setter never
    // leaves ismap holding any other value.
    setBooleanAttribute("ismap", isMap);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getIsMap()
   */
  @Override
  public boolean getIsMap() {
    // True whenever the attribute exists, whatever its text, so ismap="no" parsed from markup also
    // reads true.
    return(getBooleanAttribute("ismap"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setLongDesc(java.lang.String)
   */
  @Override
  public void setLongDesc(String longDesc) {
    setAttribute("longdesc", longDesc);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getLongDesc()
   */
  @Override
  public String getLongDesc() {
    return(getAttribute("longdesc"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setSrc(java.lang.String)
   */
  @Override
  public void setSrc(String src) {
    // The URI is stored as passed; unlike the frame elements, nothing here loads or caches the
    // resource it names.
    setAttribute("src", src);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getSrc()
   */
  @Override
  public String getSrc() {
    return(getAttribute("src"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setUseMap(java.lang.String)
   */
  @Override
  public void setUseMap(String useMap) {
    // Stored as given under the lowercase name usemap; a reference such as #map is not resolved to
    // a map element here.
    setAttribute("usemap", useMap);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getUseMap()
   */
  @Override
  public String getUseMap() {
    return(getAttribute("usemap"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setVspace(java.lang.String)
   */
  @Override
  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getVspace()
   */
  @Override
  public String getVspace() {
    return(getAttribute("vspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLImageElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

}
