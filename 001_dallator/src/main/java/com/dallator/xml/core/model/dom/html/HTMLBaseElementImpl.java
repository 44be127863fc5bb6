/*
 * Maps a base element's href and target properties onto attributes of the same names, storing and
 * returning the strings unchanged. Nothing in this class resolves href against the document URI or
 * applies target to other elements.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLBaseElement;

public class HTMLBaseElementImpl extends HTMLElementImpl implements HTMLBaseElement {

  private static final long serialVersionUID = -1091041678313176337L;

  public HTMLBaseElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseElement#setHref(java.lang.String)
   */
  @Override
  public void setHref(String href) {
    setAttribute("href", href);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseElement#getHref()
   */
  @Override
  public String getHref() {
    // Returns the attribute text as stored, not a resolved URL. HTMLDocumentImpl.getURL and
    // getDomain work from the document URI instead.
    return(getAttribute("href"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseElement#setTarget(java.lang.String)
   */
  @Override
  public void setTarget(String target) {
    setAttribute("target", target);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLBaseElement#getTarget()
   */
  @Override
  public String getTarget() {
    return(getAttribute("target"));
  }

}
