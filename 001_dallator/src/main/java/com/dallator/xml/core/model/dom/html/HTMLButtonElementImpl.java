/*
 * Backs a button element's form properties with attributes: strings go through setAttribute,
 * disabled through the boolean helpers, and tab index through the integer helpers. The type
 * property has no setter because HTMLButtonElement declares it read-only. getType derives it from
 * the type attribute and falls back to "submit".
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLButtonElement;

public class HTMLButtonElementImpl extends HTMLElementImpl implements HTMLButtonElement, HTMLFormControl {

  private static final long serialVersionUID = -169622992709605316L;

  public HTMLButtonElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#setDisabled(boolean)
   */
  @Override
  public void setDisabled(boolean disabled) {
    // Disabled goes through the boolean helper pair, so set and read it through these two methods
    // rather than by comparing attribute text.
    setBooleanAttribute("disabled", disabled);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getDisabled()
   */
  @Override
  public boolean getDisabled() {
    return(getBooleanAttribute("disabled"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    // 0 is the fallback value the integer helper receives for tabindex.
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) {
    setAttribute("value", value);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getValue()
   */
  @Override
  public String getValue() {
    return(getAttribute("value"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLButtonElement#getType()
   */
  @Override
  public String getType() {
    // A button without a type attribute is a submit button.
    String type = Utils.normalizeValue(getAttribute("type"));
    // For example, with type="reset" the normalized text is returned. With no type attribute,
    // getAttribute gives "", so the result is "submit". The null check covers a null result from
    // normalizeValue.
    return((type == null || type.length() == 0) ? "submit" : type);
  }

}
