/*
 * Maps the four properties of a param element (name, type, value and value type) one to one onto
 * attributes of the same element. Each setter writes with setAttribute and each getter reads back
 * with getAttribute. Only the value type passes through Utils.normalizeValue on the way out.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLParamElement;

public class HTMLParamElementImpl extends HTMLElementImpl implements HTMLParamElement {

  private static final long serialVersionUID = 1633860196985711487L;

  public HTMLParamElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) {
    setAttribute("value", value);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#getValue()
   */
  @Override
  public String getValue() {
    return(getAttribute("value"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#setValueType(java.lang.String)
   */
  @Override
  public void setValueType(String valueType) {
    // The DOM property valueType is stored under the lowercase attribute name valuetype, so
    // getValueType must use the same spelling to find it.
    setAttribute("valuetype", valueType);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLParamElement#getValueType()
   */
  @Override
  public String getValueType() {
    // This is the only getter here that normalizes; name, type and value are returned raw.
    return(Utils.normalizeValue(getAttribute("valuetype")));
  }

}
