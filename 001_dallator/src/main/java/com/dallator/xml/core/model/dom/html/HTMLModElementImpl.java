/*
 * Reflects the cite and datetime attributes of an insertion or deletion element as raw strings.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLModElement;

public class HTMLModElementImpl extends HTMLElementImpl implements HTMLModElement {

  private static final long serialVersionUID = -891782279901524559L;

  public HTMLModElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLModElement#setCite(java.lang.String)
   */
  @Override
  public void setCite(String cite) {
    // Cite is kept as given and is not resolved against the base URI.
    setAttribute("cite", cite);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLModElement#getCite()
   */
  @Override
  public String getCite() {
    return(getAttribute("cite"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLModElement#setDateTime(java.lang.String)
   */
  @Override
  public void setDateTime(String dateTime) {
    // Stored under the lower-case attribute name datetime; the value is kept as text and is never
    // parsed as a date.
    setAttribute("datetime", dateTime);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLModElement#getDateTime()
   */
  @Override
  public String getDateTime() {
    return(getAttribute("datetime"));
  }

}
