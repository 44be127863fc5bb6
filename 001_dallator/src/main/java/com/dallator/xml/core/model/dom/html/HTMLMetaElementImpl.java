/*
 * Reflects a meta element's four properties (content, http-equiv, name and scheme), each as a
 * string attribute written and read without conversion or caching.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLMetaElement;

public class HTMLMetaElementImpl extends HTMLElementImpl implements HTMLMetaElement {

  private static final long serialVersionUID = 3181751677616887083L;

  public HTMLMetaElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#setContent(java.lang.String)
   */
  @Override
  public void setContent(String content) {
    // Content is stored verbatim; its value is not parsed here, even when http-equiv names a
    // header.
    setAttribute("content", content);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#getContent()
   */
  @Override
  public String getContent() {
    return(getAttribute("content"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#setHttpEquiv(java.lang.String)
   */
  @Override
  public void setHttpEquiv(String httpEquiv) {
    // The DOM name httpEquiv maps to the hyphenated attribute http-equiv, so the attribute must be
    // looked up by that exact name.
    setAttribute("http-equiv", httpEquiv);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#getHttpEquiv()
   */
  @Override
  public String getHttpEquiv() {
    return(getAttribute("http-equiv"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    // Name and scheme are independent plain attributes; setting one does not touch content or
    // http-equiv.
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#setScheme(java.lang.String)
   */
  @Override
  public void setScheme(String scheme) {
    setAttribute("scheme", scheme);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLMetaElement#getScheme()
   */
  @Override
  public String getScheme() {
    return(getAttribute("scheme"));
  }

}
