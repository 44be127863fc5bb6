package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

public class HTMLIFrameElementImpl extends HTMLElementImpl implements HTMLIFrameElement {

  private static final long serialVersionUID = -3937258550087994115L;

  public HTMLIFrameElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setFrameBorder(java.lang.String)
   */
  @Override
  public void setFrameBorder(String frameBorder) {
    setAttribute("frameborder", frameBorder);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getFrameBorder()
   */
  @Override
  public String getFrameBorder() {
    return(getAttribute("frameborder"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getHeight()
   */
  @Override
  public String getHeight() {
    return(getAttribute("height"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setLongDesc(java.lang.String)
   */
  @Override
  public void setLongDesc(String longDesc) {
    setAttribute("longdesc", longDesc);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getLongDesc()
   */
  @Override
  public String getLongDesc() {
    return(getAttribute("longdesc"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setMarginHeight(java.lang.String)
   */
  @Override
  public void setMarginHeight(String marginHeight) {
    setAttribute("marginheight", marginHeight);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getMarginHeight()
   */
  @Override
  public String getMarginHeight() {
    return(getAttribute("marginheight"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setMarginWidth(java.lang.String)
   */
  @Override
  public void setMarginWidth(String marginWidth) {
    setAttribute("marginwidth", marginWidth);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getMarginWidth()
   */
  @Override
  public String getMarginWidth() {
    return(getAttribute("marginwidth"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setScrolling(java.lang.String)
   */
  @Override
  public void setScrolling(String scrolling) {
    setAttribute("scrolling", scrolling);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getScrolling()
   */
  @Override
  public String getScrolling() {
    return(Utils.normalizeValue(getAttribute("scrolling")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setSrc(java.lang.String)
   */
  @Override
  public void setSrc(String src) {
    setAttribute("src", src);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getSrc()
   */
  @Override
  public String getSrc() {
    return(getAttribute("src"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLIFrameElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

  private Document contentDocument;

  private String contentDocumentURI;

  /**
   * Loads and parses the document the src attribute refers to, resolved against the base URI.
   * The document is kept until the attribute changes; null when there is none or it cannot be
   * loaded.
   */
  @Override
  public Document getContentDocument() {
    String uri = getAttribute("src");
    if (contentDocument == null || !uri.equals(contentDocumentURI)) {
      contentDocumentURI = uri;
      contentDocument = Utils.loadDocument(this, uri);
    }
    return(contentDocument);
  }

}
