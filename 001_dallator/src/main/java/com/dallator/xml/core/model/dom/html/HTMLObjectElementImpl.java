package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLObjectElement;

public class HTMLObjectElementImpl extends HTMLElementImpl implements HTMLObjectElement, HTMLFormControl {

  private static final long serialVersionUID = 4161216335914198563L;

  public HTMLObjectElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setCode(java.lang.String)
   */
  @Override
  public void setCode(String code) {
    setAttribute("code", code);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getCode()
   */
  @Override
  public String getCode() {
    return(getAttribute("code"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setArchive(java.lang.String)
   */
  @Override
  public void setArchive(String archive) {
    setAttribute("archive", archive);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getArchive()
   */
  @Override
  public String getArchive() {
    return(getAttribute("archive"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setBorder(java.lang.String)
   */
  @Override
  public void setBorder(String border) {
    setAttribute("border", border);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getBorder()
   */
  @Override
  public String getBorder() {
    return(getAttribute("border"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setCodeBase(java.lang.String)
   */
  @Override
  public void setCodeBase(String codeBase) {
    setAttribute("codebase", codeBase);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getCodeBase()
   */
  @Override
  public String getCodeBase() {
    return(getAttribute("codebase"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setCodeType(java.lang.String)
   */
  @Override
  public void setCodeType(String codeType) {
    setAttribute("codetype", codeType);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getCodeType()
   */
  @Override
  public String getCodeType() {
    return(getAttribute("codetype"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setData(java.lang.String)
   */
  @Override
  public void setData(String data) {
    setAttribute("data", data);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getData()
   */
  @Override
  public String getData() {
    return(getAttribute("data"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setDeclare(boolean)
   */
  @Override
  public void setDeclare(boolean declare) {
    setBooleanAttribute("declare", declare);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getDeclare()
   */
  @Override
  public boolean getDeclare() {
    return(getBooleanAttribute("declare"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getHeight()
   */
  @Override
  public String getHeight() {
    return(getAttribute("height"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setHspace(java.lang.String)
   */
  @Override
  public void setHspace(String hspace) {
    setAttribute("hspace", hspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getHspace()
   */
  @Override
  public String getHspace() {
    return(getAttribute("hspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getName()
   */
  @Override
  public String getName() {
    return(getAttribute("name"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setStandby(java.lang.String)
   */
  @Override
  public void setStandby(String standby) {
    setAttribute("standby", standby);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getStandby()
   */
  @Override
  public String getStandby() {
    return(getAttribute("standby"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setTabIndex(int)
   */
  @Override
  public void setTabIndex(int tabIndex) {
    setIntAttribute("tabindex", tabIndex);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getTabIndex()
   */
  @Override
  public int getTabIndex() {
    return(getIntAttribute("tabindex", 0));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setType(java.lang.String)
   */
  @Override
  public void setType(String type) {
    setAttribute("type", type);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getType()
   */
  @Override
  public String getType() {
    return(getAttribute("type"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setUseMap(java.lang.String)
   */
  @Override
  public void setUseMap(String useMap) {
    setAttribute("usemap", useMap);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getUseMap()
   */
  @Override
  public String getUseMap() {
    return(getAttribute("usemap"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setVspace(java.lang.String)
   */
  @Override
  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getVspace()
   */
  @Override
  public String getVspace() {
    return(getAttribute("vspace"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLObjectElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

  private Document contentDocument;

  private String contentDocumentURI;

  /**
   * Loads and parses the document the data attribute refers to, resolved against the base URI.
   * The document is kept until the attribute changes; null when there is none or it cannot be
   * loaded.
   */
  @Override
  public Document getContentDocument() {
    String uri = getAttribute("data");
    if (contentDocument == null || !uri.equals(contentDocumentURI)) {
      contentDocumentURI = uri;
      contentDocument = Utils.loadDocument(this, uri);
    }
    return(contentDocument);
  }

}
