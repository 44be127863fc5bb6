/*
 * A table section element whose properties are stored as attributes, with align and valign
 * normalized on reading. getRows returns a tr-filtered collection. insertRow and deleteRow each
 * gather a fresh list through HTMLTableElementImpl.addRows and index into it, so both see the rows
 * as they stand at the time of the call.
 */
package com.dallator.xml.core.model.dom.html;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class HTMLTableSectionElementImpl extends HTMLElementImpl implements HTMLTableSectionElement {

  private static final long serialVersionUID = -1877412302771908562L;

  public HTMLTableSectionElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#getAlign()
   */
  @Override
  public String getAlign() {
    // Normalized through Utils.normalizeValue; char and charoff are returned as stored.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#setCh(java.lang.String)
   */
  @Override
  public void setCh(String ch) {
    setAttribute("char", ch);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#getCh()
   */
  @Override
  public String getCh() {
    return(getAttribute("char"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#setChOff(java.lang.String)
   */
  @Override
  public void setChOff(String chOff) {
    setAttribute("charoff", chOff);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#getChOff()
   */
  @Override
  public String getChOff() {
    return(getAttribute("charoff"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#setVAlign(java.lang.String)
   */
  @Override
  public void setVAlign(String vAlign) {
    setAttribute("valign", vAlign);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#getVAlign()
   */
  @Override
  public String getVAlign() {
    return(Utils.normalizeValue(getAttribute("valign")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#getRows()
   */
  @Override
  public HTMLCollection getRows() {
    // A new collection, filtered by the tag name tr, is built on each call.
    return(new HTMLCollectionImpl(this, new HTMLDocumentImpl.TagFilter("tr"), false));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#insertRow(int)
   */
  @Override
  public HTMLElement insertRow(int index) throws DOMException {
    // -1 or the row count appends the new row.
    ArrayList<Node> rows = new ArrayList<Node>();
    HTMLTableElementImpl.addRows(this, rows);
    // Valid positions run from -1 to the row count; e.g. with 3 rows, -1 and 0 to 3 pass and 4
    // throws INDEX_SIZE_ERR.
    if (index < -1 || index > rows.size()) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM015 Row index out of range."));
    }
    // The new row takes this section's prefix and namespace URI, so it matches the section's own
    // naming.
    String name = (getPrefix() != null) ? getPrefix() + ":tr" : "tr";
    HTMLElement row = (HTMLElement) getOwnerDocument().createElementNS(getNamespaceURI(), name);
    // An index equal to the row count must map to null here, because ArrayList.get would throw for
    // it; a null reference makes insertBefore append.
    insertBefore(row, (index == -1 || index == rows.size()) ? null : rows.get(index));
    return(row);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableSectionElement#deleteRow(int)
   */
  @Override
  public void deleteRow(int index) throws DOMException {
    // -1 deletes the last row.
    ArrayList<Node> rows = new ArrayList<Node>();
    HTMLTableElementImpl.addRows(this, rows);
    if (index == -1) {
      // With 3 rows, -1 becomes 2; on an empty section it becomes -1 and fails the range check
      // below.
      index = rows.size() - 1;
    }
    if (index < 0 || index >= rows.size()) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM016 Row index out of range."));
    }
    removeChild(rows.get(index));
  }

}
