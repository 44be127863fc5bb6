/*
 * Element for the embed tag. It implements no W3C DOM interface of its own, so these accessors are
 * reached only through this class, and every setter stores its argument as given, with no checks.
 */
package com.dallator.xml.core.model.dom.html;


/**
 * The &lt;embed&gt; element; its properties read and write the attributes of the same names.
 */
public class HTMLEmbedElementImpl extends HTMLElementImpl {

  private static final long serialVersionUID = 2784981353177081175L;

  public HTMLEmbedElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  public void setAlign(String align) {
    setAttribute("align", align);
  }

  public String getAlign() {
    // Align is the only property here read through Utils.normalizeValue; the other getters return
    // the stored text unchanged.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /**
   * Height and width stay strings, so a value such as 50% is kept exactly as written.
   */
  public String getHeight() {
    return(getAttribute("height"));
  }

  public void setName(String name) {
    setAttribute("name", name);
  }

  public String getName() {
    return(getAttribute("name"));
  }

  public void setSrc(String src) {
    setAttribute("src", src);
  }

  public String getSrc() {
    return(getAttribute("src"));
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  public String getType() {
    return(getAttribute("type"));
  }

  public void setWidth(String width) {
    setAttribute("width", width);
  }

  public String getWidth() {
    return(getAttribute("width"));
  }

}
