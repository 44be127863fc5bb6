/*
 * Reflects a table caption's align attribute, storing it unchanged and reading it through
 * Utils.normalizeValue.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLTableCaptionElement;

public class HTMLTableCaptionElementImpl extends HTMLElementImpl implements HTMLTableCaptionElement {

  private static final long serialVersionUID = 3628911135909874012L;

  public HTMLTableCaptionElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCaptionElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCaptionElement#getAlign()
   */
  @Override
  public String getAlign() {
    // The read is normalized, matching the align getters of the paragraph, cell, column and table
    // elements, while setAlign writes the raw string.
    return(Utils.normalizeValue(getAttribute("align")));
  }

}
