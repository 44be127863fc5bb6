/*
 * Stores an image-map area's properties as attributes of the element. String properties pass
 * through setAttribute and getAttribute under lowercase names, nohref uses the boolean helper
 * pair, and tabindex uses the integer pair. Shape alone is read back through Utils.normalizeValue.
 * Nothing is cached, so a change made directly with setAttribute shows at once in these getters.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLAreaElement;

public class HTMLAreaElementImpl extends HTMLElementImpl implements HTMLAreaElement {

  /**
   * Changing this number breaks deserialization of instances stored with the previous value.
   */
  private static final long serialVersionUID = 1035130553779333470L;

  public HTMLAreaElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setAlt(java.lang.String)
   */
  @Override
  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getAlt()
   */
  @Override
  public String getAlt() {
    return(getAttribute("alt"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setCoords(java.lang.String)
   */
  @Override
  public void setCoords(String coords) {
    setAttribute("coords", coords);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getCoords()
   */
  @Override
  public String getCoords() {
    return(getAttribute("coords"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setHref(java.lang.String)
   */
  @Override
  public void setHref(String href) {
    setAttribute("href", href);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getHref()
   */
  @Override
  public String getHref() {
    return(getAttribute("href"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setNoHref(boolean)
   */
  @Override
  public void setNoHref(boolean noHref) {
    // Set and read through the boolean helper pair, never through setAttribute here, so whatever
    // text the helper uses for true and false stays consistent between setNoHref and getNoHref.
    setBooleanAttribute("nohref", noHref);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getNoHref()
   */
  @Override
  public boolean getNoHref() {
    return(getBooleanAttribute("nohref"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setShape(java.lang.String)
   */
  @Override
  public void setShape(String shape) {
    setAttribute("shape", shape);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getShape()
   */
  @Override
  public String getShape() {
    // The stored shape text is returned through Utils.normalizeValue, while setShape writes it
    // unchanged.
    return(Utils.normalizeValue(getAttribute("shape")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    // 0 is the fallback value the integer helper receives for tabindex, the same as in the anchor
    // element.
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#setTarget(java.lang.String)
   */
  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAreaElement#getTarget()
   */
  @Override
  public String getTarget() {
    return(getAttribute("target"));
  }

}
