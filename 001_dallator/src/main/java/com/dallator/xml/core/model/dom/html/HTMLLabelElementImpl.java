/*
 * Reflects a label's access key and target control onto the accesskey and for attributes. Both
 * getters read the attribute on each call, so no state is held beyond the attributes themselves.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLLabelElement;

public class HTMLLabelElementImpl extends HTMLElementImpl implements HTMLLabelElement {

  private static final long serialVersionUID = -4352483429772160986L;

  public HTMLLabelElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLabelElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLabelElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLabelElement#setHtmlFor(java.lang.String)
   */
  @Override
  public void setHtmlFor(String htmlFor) {
    // The DOM property htmlFor is stored under the attribute name for, so a for attribute from
    // parsed markup is what getHtmlFor returns.
    setAttribute("for", htmlFor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLabelElement#getHtmlFor()
   */
  @Override
  public String getHtmlFor() {
    return(getAttribute("for"));
  }

}
