/*
 * Maps the applet element's DOM properties one to one onto lowercase attributes: every setter
 * stores the string as given, and every getter reads it back. Align is the only property returned
 * through Utils.normalizeValue. Height, width, hspace and vspace stay strings here, unlike the
 * integer-typed tab index of other elements. The class declares no field besides its serialization
 * id, so all state lives in the attribute map it inherits.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLAppletElement;

public class HTMLAppletElementImpl extends HTMLElementImpl implements HTMLAppletElement {

  /**
   * Changing this number breaks deserialization of instances stored with the previous value.
   */
  private static final long serialVersionUID = -3052832770342718653L;

  /**
   * HTMLDocumentImpl.canRenameElements keeps this object on a rename only when domConfig.getClass
   * returns HTMLAppletElementImpl for the new local name. Otherwise the document replaces the
   * element with a new one of the fitting class.
   */
  public HTMLAppletElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getAlign()
   */
  @Override
  public String getAlign() {
    // Only the getter normalizes: setAlign stores the text as passed, so a value may read back in
    // a different form than it was written.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setAlt(java.lang.String)
   */
  @Override
  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getAlt()
   */
  @Override
  public String getAlt() {
    return(getAttribute("alt"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setArchive(java.lang.String)
   */
  @Override
  public void setArchive(String archive) {
    setAttribute("archive", archive);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getArchive()
   */
  @Override
  public String getArchive() {
    return(getAttribute("archive"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setCode(java.lang.String)
   */
  @Override
  public void setCode(String code) {
    setAttribute("code", code);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getCode()
   */
  @Override
  public String getCode() {
    return(getAttribute("code"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setCodeBase(java.lang.String)
   */
  @Override
  public void setCodeBase(String codeBase) {
    // The property is codeBase, but the attribute is the lowercase "codebase", and getCodeBase
    // must read that same spelling.
    setAttribute("codebase", codeBase);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getCodeBase()
   */
  @Override
  public String getCodeBase() {
    return(getAttribute("codebase"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getHeight()
   */
  @Override
  public String getHeight() {
    return(getAttribute("height"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setHspace(java.lang.String)
   */
  @Override
  public void setHspace(String hspace) {
    // Spacing is kept as text. This class does no integer conversion, unlike the tabindex helpers
    // used by other elements.
    setAttribute("hspace", hspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getHspace()
   */
  @Override
  public String getHspace() {
    return(getAttribute("hspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setObject(java.lang.String)
   */
  @Override
  public void setObject(String object) {
    setAttribute("object", object);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getObject()
   */
  @Override
  public String getObject() {
    return(getAttribute("object"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setVspace(java.lang.String)
   */
  @Override
  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getVspace()
   */
  @Override
  public String getVspace() {
    return(getAttribute("vspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLAppletElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

}
