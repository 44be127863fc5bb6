package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFrameElement;

public class HTMLFrameElementImpl extends HTMLElementImpl implements HTMLFrameElement {

  private static final long serialVersionUID = -3020732526526674372L;

  public HTMLFrameElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setFrameBorder(java.lang.String)
   */
  @Override
  public void setFrameBorder(String frameBorder) {
    setAttribute("frameborder", frameBorder);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getFrameBorder()
   */
  @Override
  public String getFrameBorder() {
    return(getAttribute("frameborder"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setLongDesc(java.lang.String)
   */
  @Override
  public void setLongDesc(String longDesc) {
    setAttribute("longdesc", longDesc);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getLongDesc()
   */
  @Override
  public String getLongDesc() {
    return(getAttribute("longdesc"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setMarginHeight(java.lang.String)
   */
  @Override
  public void setMarginHeight(String marginHeight) {
    setAttribute("marginheight", marginHeight);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getMarginHeight()
   */
  @Override
  public String getMarginHeight() {
    return(getAttribute("marginheight"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setMarginWidth(java.lang.String)
   */
  @Override
  public void setMarginWidth(String marginWidth) {
    setAttribute("marginwidth", marginWidth);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getMarginWidth()
   */
  @Override
  public String getMarginWidth() {
    return(getAttribute("marginwidth"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setNoResize(boolean)
   */
  @Override
  public void setNoResize(boolean noResize) {
    setBooleanAttribute("noresize", noResize);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getNoResize()
   */
  @Override
  public boolean getNoResize() {
    return(getBooleanAttribute("noresize"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setScrolling(java.lang.String)
   */
  @Override
  public void setScrolling(String scrolling) {
    setAttribute("scrolling", scrolling);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getScrolling()
   */
  @Override
  public String getScrolling() {
    return(Utils.normalizeValue(getAttribute("scrolling")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#setSrc(java.lang.String)
   */
  @Override
  public void setSrc(String src) {
    setAttribute("src", src);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameElement#getSrc()
   */
  @Override
  public String getSrc() {
    return(getAttribute("src"));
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
