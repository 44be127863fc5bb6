/*
 * Head element exposing the profile attribute as a plain string property.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLHeadElement;

public class HTMLHeadElementImpl extends HTMLElementImpl implements HTMLHeadElement {

  private static final long serialVersionUID = 3240434348226287749L;

  public HTMLHeadElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHeadElement#setProfile(java.lang.String)
   */
  @Override
  public void setProfile(String profile) {
    // The value is stored as given; a list of several profile URIs is not split or resolved here.
    setAttribute("profile", profile);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLHeadElement#getProfile()
   */
  @Override
  public String getProfile() {
    return(getAttribute("profile"));
  }

}
