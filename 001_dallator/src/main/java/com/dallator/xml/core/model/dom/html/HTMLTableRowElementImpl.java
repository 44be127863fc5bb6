/*
 * A table row element whose properties are stored as attributes, with align and valign read back
 * normalized. getRowIndex walks up to the enclosing table and searches that table's row
 * collection. getSectionRowIndex only counts earlier tr siblings. insertCell and deleteCell each
 * start from a fresh getCells collection, so their indexes count only the td and th cells that
 * CellFilter accepts, not the row's other children.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;

public class HTMLTableRowElementImpl extends HTMLElementImpl implements HTMLTableRowElement {

  private static final long serialVersionUID = 8127412092713958411L;

  public HTMLTableRowElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /**
   * Walks up through all ancestors, not just the parent, so a row inside a section element still
   * finds its table; a detached row gives null.
   */
  private HTMLTableElement getTable() {
    for (Node parent = getParentNode(); parent != null; parent = parent.getParentNode()) {
      if (parent instanceof HTMLTableElement) {
        return((HTMLTableElement) parent);
      }
    }
    return(null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getRowIndex()
   */
  @Override
  public int getRowIndex() {
    // The index in the table's rows (head, bodies, foot); -1 outside a table.
    HTMLTableElement table = getTable();
    if (table != null) {
      // Rows are matched by identity, so a row only gets an index when the table's collection
      // yields this very node; each call is a linear scan.
      HTMLCollection rows = table.getRows();
      for (int i = 0; i < rows.getLength(); i++) {
        if (rows.item(i) == this) {
          return(i);
        }
      }
    }
    return(-1);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getSectionRowIndex()
   */
  @Override
  public int getSectionRowIndex() {
    // The index among the rows of the same parent.
    int index = 0;
    // Counts preceding siblings whose local name is tr in any case and skips text, comments and
    // other elements; e.g. siblings tr, text, tr before this row give 2. A row with no earlier tr
    // sibling, or with no parent, gives 0.
    for (Node sibling = getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      if ("tr".equalsIgnoreCase(Utils.localNameOf(sibling))) {
        index++;
      }
    }
    return(index);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getCells()
   */
  @Override
  public HTMLCollection getCells() {
    // A new collection over this row, filtered by CellFilter, is built on every call.
    return(new HTMLCollectionImpl(this, new CellFilter(), false));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getAlign()
   */
  @Override
  public String getAlign() {
    // Read through Utils.normalizeValue, unlike bgcolor, char and charoff, which come back exactly
    // as stored.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#setBgColor(java.lang.String)
   */
  @Override
  public void setBgColor(String bgColor) {
    setAttribute("bgcolor", bgColor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getBgColor()
   */
  @Override
  public String getBgColor() {
    return(getAttribute("bgcolor"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#setCh(java.lang.String)
   */
  @Override
  public void setCh(String ch) {
    setAttribute("char", ch);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getCh()
   */
  @Override
  public String getCh() {
    return(getAttribute("char"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#setChOff(java.lang.String)
   */
  @Override
  public void setChOff(String chOff) {
    setAttribute("charoff", chOff);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getChOff()
   */
  @Override
  public String getChOff() {
    return(getAttribute("charoff"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#setVAlign(java.lang.String)
   */
  @Override
  public void setVAlign(String vAlign) {
    setAttribute("valign", vAlign);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#getVAlign()
   */
  @Override
  public String getVAlign() {
    return(Utils.normalizeValue(getAttribute("valign")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#insertCell(int)
   */
  @Override
  public HTMLElement insertCell(int index) throws DOMException {
    // -1 or the cell count appends a new td cell.
    HTMLCollection cells = getCells();
    if (index < -1 || index > cells.getLength()) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM017 Cell index out of range."));
    }
    // The new cell copies the row's namespace URI and prefix, so under a prefixed row it is
    // created as prefix:td in the same namespace.
    String name = (getPrefix() != null) ? getPrefix() + ":td" : "td";
    HTMLElement cell = (HTMLElement) getOwnerDocument().createElementNS(getNamespaceURI(), name);
    // Inserting before the cell now at index puts the new cell at that index; e.g. with cells a,
    // b, c, index 1 inserts before b.
    insertBefore(cell, (index == -1) ? null : cells.item(index));
    return(cell);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableRowElement#deleteCell(int)
   */
  @Override
  public void deleteCell(int index) throws DOMException {
    // -1 deletes the last cell.
    HTMLCollection cells = getCells();
    // On an empty row this yields -1 again, which is left to the check below.
    if (index == -1) {
      index = cells.getLength() - 1;
    }
    Node cell = cells.item(index);
    // An index for which the collection gives no cell is rejected here, not by an explicit range
    // test.
    if (cell == null) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM018 Cell index out of range."));
    }
    removeChild(cell);
  }

  /**
   * Accepts td and th cells.
   */
  static final class CellFilter implements HTMLCollectionFilter {

    @Override
    public boolean acceptNode(Node node) {
      String name = Utils.localNameOf(node);
      // Compares local names case-insensitively, so TD, td and th all count but tr does not.
      return("td".equalsIgnoreCase(name) || "th".equalsIgnoreCase(name));
    }

    @Override
    public boolean acceptNode(Node node, String filterData) {
      // The named variant also needs HTMLDocumentImpl.matchesName to accept the node for
      // filterData.
      return(acceptNode(node) && HTMLDocumentImpl.matchesName(node, filterData));
    }
  }

}
