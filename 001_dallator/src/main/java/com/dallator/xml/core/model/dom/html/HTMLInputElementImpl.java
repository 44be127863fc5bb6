package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLInputElement;

public class HTMLInputElementImpl extends HTMLElementImpl implements HTMLInputElement, HTMLFormControl {

  private static final long serialVersionUID = -401827588114684014L;

  public HTMLInputElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setDefaultValue(java.lang.String)
   */
  @Override
  public void setDefaultValue(String defaultValue) {
    setAttribute("value", defaultValue);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getDefaultValue()
   */
  @Override
  public String getDefaultValue() {
    return(getAttribute("value"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setDefaultChecked(boolean)
   */
  @Override
  public void setDefaultChecked(boolean defaultChecked) {
    setBooleanAttribute("checked", defaultChecked);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getDefaultChecked()
   */
  @Override
  public boolean getDefaultChecked() {
    return(getBooleanAttribute("checked"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setAccept(java.lang.String)
   */
  @Override
  public void setAccept(String accept) {
    setAttribute("accept", accept);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getAccept()
   */
  @Override
  public String getAccept() {
    return(getAttribute("accept"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setAlt(java.lang.String)
   */
  @Override
  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getAlt()
   */
  @Override
  public String getAlt() {
    return(getAttribute("alt"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setChecked(boolean)
   */
  @Override
  public void setChecked(boolean checked) {
    setBooleanAttribute("checked", checked);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getChecked()
   */
  @Override
  public boolean getChecked() {
    return(getBooleanAttribute("checked"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setMaxLength(int)
   */
  @Override
  public void setMaxLength(int maxLength) {
    setIntAttribute("maxlength", maxLength);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getMaxLength()
   */
  @Override
  public int getMaxLength() {
    return(getIntAttribute("maxlength", Integer.MAX_VALUE));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setReadOnly(boolean)
   */
  @Override
  public void setReadOnly(boolean readOnly) {
    setBooleanAttribute("readonly", readOnly);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getReadOnly()
   */
  @Override
  public boolean getReadOnly() {
    return(getBooleanAttribute("readonly"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setSize(java.lang.String)
   */
  @Override
  public void setSize(String size) {
    setAttribute("size", size);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getSize()
   */
  @Override
  public String getSize() {
    return(getAttribute("size"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setSrc(java.lang.String)
   */
  @Override
  public void setSrc(String src) {
    setAttribute("src", src);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getSrc()
   */
  @Override
  public String getSrc() {
    return(getAttribute("src"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setUseMap(java.lang.String)
   */
  @Override
  public void setUseMap(String useMap) {
    setAttribute("usemap", useMap);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getUseMap()
   */
  @Override
  public String getUseMap() {
    return(getAttribute("usemap"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) {
    setAttribute("value", value);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getValue()
   */
  @Override
  public String getValue() {
    return(getAttribute("value"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLInputElement#getType()
   */
  @Override
  public String getType() {
    // An input without a type attribute is a text field.
    String type = Utils.normalizeValue(getAttribute("type"));
    return((type == null || type.length() == 0) ? "text" : type);
  }

  /**
   * Sends a "blur" event to this element.
   */
  @Override
  public void blur() {
    Utils.dispatchSimpleEvent(this, "blur");
  }

  /**
   * Sends a "focus" event to this element.
   */
  @Override
  public void focus() {
    Utils.dispatchSimpleEvent(this, "focus");
  }

  /**
   * Sends a "select" event to this element.
   */
  @Override
  public void select() {
    Utils.dispatchSimpleEvent(this, "select");
  }

  /**
   * Sends a "click" event to this element. A check box toggles its checked state first, and a
   * radio button becomes checked, unchecking the other buttons of its group.
   */
  @Override
  public void click() {
    String type = getType();
    if ("checkbox".equals(type)) {
      setChecked(!getChecked());
    } else if ("radio".equals(type)) {
      Utils.checkRadio(this);
    }
    Utils.dispatchSimpleEvent(this, "click");
  }

}
