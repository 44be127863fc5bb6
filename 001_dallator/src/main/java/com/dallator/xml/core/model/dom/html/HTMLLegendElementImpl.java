/*
 * Reflects a legend's access key and alignment onto its attributes, with the alignment read back
 * through Utils.normalizeValue.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLLegendElement;

public class HTMLLegendElementImpl extends HTMLElementImpl implements HTMLLegendElement {

  private static final long serialVersionUID = 553432269748325294L;

  public HTMLLegendElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLegendElement#setAccessKey(java.lang.String)
   */
  @Override
  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLegendElement#getAccessKey()
   */
  @Override
  public String getAccessKey() {
    return(getAttribute("accesskey"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLegendElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    // Stores the argument unchanged; getAlign returns what Utils.normalizeValue makes of it rather
    // than the stored string itself.
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLLegendElement#getAlign()
   */
  @Override
  public String getAlign() {
    // The raw attribute goes through Utils.normalizeValue on every read, and nothing is cached.
    return(Utils.normalizeValue(getAttribute("align")));
  }

}
