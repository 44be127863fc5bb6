/*
 * Frameset element whose cols and rows properties are direct string views of the attributes of
 * those names, so nothing here splits, parses or checks the length lists they hold.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.html.HTMLFrameSetElement;

public class HTMLFrameSetElementImpl extends HTMLElementImpl implements HTMLFrameSetElement {

  private static final long serialVersionUID = 1536575334521135670L;

  public HTMLFrameSetElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameSetElement#setCols(java.lang.String)
   */
  @Override
  public void setCols(String cols) {
    // A value such as "30%,*" is stored exactly as passed and read back unchanged by getCols.
    setAttribute("cols", cols);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameSetElement#getCols()
   */
  @Override
  public String getCols() {
    return(getAttribute("cols"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameSetElement#setRows(java.lang.String)
   */
  @Override
  public void setRows(String rows) {
    setAttribute("rows", rows);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLFrameSetElement#getRows()
   */
  @Override
  public String getRows() {
    return(getAttribute("rows"));
  }

}
