/*
 * Backs an anchor element with its attributes. Each DOM property setter writes one lowercase
 * attribute, and the matching getter reads that same attribute back, so the element keeps no state
 * of its own beyond its attribute map. HTMLDocumentImpl creates it for XHTML or unnamespaced tags
 * through its configuration map. It renames the element in place only while that map still gives
 * this class for the new local name. Shape is the one string property read back through
 * Utils.normalizeValue, tab index goes through the integer helpers, and blur and focus only
 * dispatch events.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLAnchorElement;

public class HTMLAnchorElementImpl extends HTMLElementImpl implements HTMLAnchorElement {

  /**
   * Changing this number makes instances serialized under the old value fail to deserialize with
   * an InvalidClassException.
   */
  private static final long serialVersionUID = -3058206023331243226L;

  /**
   * Owner, namespace and tag name go straight to HTMLElementImpl. The owner parameter is typed
   * HTMLDocumentImpl, so these elements can only be made for that document class.
   */
  public HTMLAnchorElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    // The DOM property is camelCase, but the attribute is the all-lowercase "accesskey".
    // getAccessKey must use the same spelling, or a value set here no longer reads back.
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setCharset(java.lang.String)
   */
  @Override
  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getCharset()
   */
  @Override
  public String getCharset() {
    return(getAttribute("charset"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setCoords(java.lang.String)
   */
  @Override
  public void setCoords(String coords) {
    setAttribute("coords", coords);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getCoords()
   */
  @Override
  public String getCoords() {
    return(getAttribute("coords"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setHref(java.lang.String)
   */
  @Override
  public void setHref(String href) {
    setAttribute("href", href);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getHref()
   */
  @Override
  public String getHref() {
    return(getAttribute("href"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setHreflang(java.lang.String)
   */
  @Override
  public void setHreflang(String hreflang) {
    setAttribute("hreflang", hreflang);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getHreflang()
   */
  @Override
  public String getHreflang() {
    return(getAttribute("hreflang"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setRel(java.lang.String)
   */
  @Override
  public void setRel(String rel) {
    setAttribute("rel", rel);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getRel()
   */
  @Override
  public String getRel() {
    return(getAttribute("rel"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setRev(java.lang.String)
   */
  @Override
  public void setRev(String rev) {
    setAttribute("rev", rev);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getRev()
   */
  @Override
  public String getRev() {
    return(getAttribute("rev"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setShape(java.lang.String)
   */
  @Override
  public void setShape(String shape) {
    setAttribute("shape", shape);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getShape()
   */
  @Override
  public String getShape() {
    // Unlike the other string getters here, this one passes the raw attribute through
    // Utils.normalizeValue before returning it. setShape stores the text unchanged, so reading
    // back may not give the exact string that was set.
    return(Utils.normalizeValue(getAttribute("shape")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    // Stored through the integer helper rather than setAttribute, and getTabIndex reads it through
    // the matching helper, so keep the two paired.
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    // 0 is the fallback value handed to the integer helper for tabindex.
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setTarget(java.lang.String)
   */
  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getTarget()
   */
  @Override
  public String getTarget() {
    return(getAttribute("target"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAnchorElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /**
   * Sends a "blur" event to this element.
   */
  @Override
  public void blur() {
    // No focus state is kept on the element. Blur and focus only hand an event name to
    // Utils.dispatchSimpleEvent, so code that tracks focus has to listen for these events.
    Utils.dispatchSimpleEvent(this, "blur");
  }

  /**
   * Sends a "focus" event to this element.
   */
  @Override
  public void focus() {
    Utils.dispatchSimpleEvent(this, "focus");
  }

}
