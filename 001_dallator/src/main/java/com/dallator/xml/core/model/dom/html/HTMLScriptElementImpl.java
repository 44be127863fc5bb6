/*
 * Reflects a script element's properties onto its attributes and its text onto its content. String
 * properties go through setAttribute and getAttribute unchanged, and defer uses the boolean
 * attribute helpers. The script text is read and replaced through getTextContent and
 * setTextContent, so it lives in the child nodes rather than in any attribute.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLScriptElement;

public class HTMLScriptElementImpl extends HTMLElementImpl implements HTMLScriptElement {

  private static final long serialVersionUID = 2431914927979000655L;

  public HTMLScriptElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setHtmlFor(java.lang.String)
   */
  @Override
  public void setHtmlFor(String htmlFor) {
    // The property is named htmlFor because for is a Java keyword, but it is stored under the
    // attribute name for.
    setAttribute("for", htmlFor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getHtmlFor()
   */
  @Override
  public String getHtmlFor() {
    return(getAttribute("for"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setEvent(java.lang.String)
   */
  @Override
  public void setEvent(String event) {
    setAttribute("event", event);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getEvent()
   */
  @Override
  public String getEvent() {
    return(getAttribute("event"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setCharset(java.lang.String)
   */
  @Override
  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getCharset()
   */
  @Override
  public String getCharset() {
    return(getAttribute("charset"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setDefer(boolean)
   */
  @Override
  public void setDefer(boolean defer) {
    // The flag is stored with setBooleanAttribute and read with getBooleanAttribute, so it keeps
    // one representation in both directions.
    setBooleanAttribute("defer", defer);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getDefer()
   */
  @Override
  public boolean getDefer() {
    return(getBooleanAttribute("defer"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setSrc(java.lang.String)
   */
  @Override
  public void setSrc(String src) {
    setAttribute("src", src);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getSrc()
   */
  @Override
  public String getSrc() {
    return(getAttribute("src"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#getText()
   */
  @Override
  public String getText() {
    // The text is the element's text content, so it joins the text of every descendant node, not
    // just the first child.
    return(getTextContent());
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLScriptElement#setText(java.lang.String)
   */
  @Override
  public void setText(String text) {
    // Per DOM, setTextContent replaces all children of the element with a single text node holding
    // the string.
    setTextContent(text);
  }

}
