package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLTextAreaElement;

public class HTMLTextAreaElementImpl extends HTMLElementImpl implements HTMLTextAreaElement, HTMLFormControl {

  private static final long serialVersionUID = -2159966604849835280L;

  public HTMLTextAreaElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setCols(int)
   */
  @Override
  public void setCols(int cols) {
    setIntAttribute("cols", cols);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getCols()
   */
  @Override
  public int getCols() {
    return(getIntAttribute("cols", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setReadOnly(boolean)
   */
  @Override
  public void setReadOnly(boolean readOnly) {
    setBooleanAttribute("readonly", readOnly);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getReadOnly()
   */
  @Override
  public boolean getReadOnly() {
    return(getBooleanAttribute("readonly"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setRows(int)
   */
  @Override
  public void setRows(int rows) {
    setIntAttribute("rows", rows);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getRows()
   */
  @Override
  public int getRows() {
    return(getIntAttribute("rows", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTextAreaElement#getType()
   */
  @Override
  public String getType() {
    return("textarea");
  }

  /**
   * The value of a text area is its text content.
   */
  @Override
  public String getDefaultValue() {
    return(getTextContent());
  }

  @Override
  public void setDefaultValue(String defaultValue) {
    setTextContent(defaultValue);
  }

  @Override
  public String getValue() {
    return(getTextContent());
  }

  @Override
  public void setValue(String value) {
    setTextContent(value);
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

}
