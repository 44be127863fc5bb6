/*
 * Models an HTML table: its attributes, caption, head and foot sections, and rows. Lookups scan
 * only direct children by local name, ignoring case. Each section setter removes the old section,
 * then inserts the new one before the first child that may not precede it, giving the order
 * caption, column groups, head, foot. Row operations rebuild the row list on each call, in the
 * order head, then direct bodies and rows, then foot. New rows, bodies and sections are created in
 * the table's own namespace and prefix.
 */
package com.dallator.xml.core.model.dom.html;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class HTMLTableElementImpl extends HTMLElementImpl implements HTMLTableElement {

  private static final long serialVersionUID = 5390411373264617422L;

  public HTMLTableElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /**
   * Returns the first direct child element whose local name matches, ignoring case. Deeper
   * descendants are never searched, and a later duplicate is ignored.
   */
  private Element findChild(String localName) {
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && localName.equalsIgnoreCase(Utils.localNameOf(child))) {
        return((Element) child);
      }
    }
    return(null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getCaption()
   */
  @Override
  public HTMLTableCaptionElement getCaption() {
    Element caption = findChild("caption");
    // If the first child named caption is not an HTMLTableCaptionElement, this gives null, even if
    // a later caption child is one.
    return((caption instanceof HTMLTableCaptionElement) ? (HTMLTableCaptionElement) caption : null);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setCaption(org.w3c.dom.html.HTMLTableCaptionElement)
   */
  @Override
  public void setCaption(HTMLTableCaptionElement caption) {
    // The caption is always the table's first child.
    deleteCaption();
    if (caption != null) {
      // deleteCaption has already removed the old caption. If the table is empty, getFirstChild is
      // null and insertBefore appends.
      insertBefore(caption, getFirstChild());
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getTHead()
   */
  @Override
  public HTMLTableSectionElement getTHead() {
    return(section("thead"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setTHead(org.w3c.dom.html.HTMLTableSectionElement)
   */
  @Override
  public void setTHead(HTMLTableSectionElement tHead) {
    // The head follows the caption and the column groups.
    deleteTHead();
    if (tHead != null) {
      // Example: with children caption, colgroup, tbody, the new head goes before tbody. With only
      // caption and col children, firstChildNotIn returns null and the head is appended.
      insertBefore(tHead, firstChildNotIn(new String[] { "caption", "col", "colgroup" }));
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getTFoot()
   */
  @Override
  public HTMLTableSectionElement getTFoot() {
    return(section("tfoot"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setTFoot(org.w3c.dom.html.HTMLTableSectionElement)
   */
  @Override
  public void setTFoot(HTMLTableSectionElement tFoot) {
    // The foot follows the caption, the column groups and the head.
    deleteTFoot();
    if (tFoot != null) {
      // Because thead is in the skip list, the foot lands after any head and before the first body
      // or row, not at the table's end.
      insertBefore(tFoot, firstChildNotIn(new String[] { "caption", "col", "colgroup", "thead" }));
    }
  }

  private HTMLTableSectionElement section(String localName) {
    Element section = findChild(localName);
    return((section instanceof HTMLTableSectionElement) ? (HTMLTableSectionElement) section : null);
  }

  /**
   * Returns the first child element whose local name matches none of the given names, ignoring
   * case. Non-element children are stepped over, and null means every element is listed or there
   * are none.
   */
  private Node firstChildNotIn(String[] localNames) {
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        boolean listed = false;
        for (int i = 0; i < localNames.length; i++) {
          // All names are tested with |= rather than stopping at the first hit; the outcome is the
          // same either way.
          listed |= localNames[i].equalsIgnoreCase(Utils.localNameOf(child));
        }
        if (!listed) {
          return(child);
        }
      }
    }
    return(null);
  }

  /**
   * The rows in the order head, bodies and direct rows in document order, foot.
   */
  private ArrayList<Node> rows() {
    ArrayList<Node> rows = new ArrayList<Node>();
    HTMLTableSectionElement head = getTHead();
    if (head != null) {
      // Head rows come first even when the thead element stands later among the children.
      addRows(head, rows);
    }
    // This pass visits only direct children: rows of each tbody and rows placed straight in the
    // table, in document order. thead and tfoot match neither test, so their rows are not counted
    // twice.
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
      String name = Utils.localNameOf(child);
      if ("tbody".equalsIgnoreCase(name)) {
        addRows(child, rows);
      } else if ("tr".equalsIgnoreCase(name)) {
        rows.add(child);
      }
    }
    HTMLTableSectionElement foot = getTFoot();
    if (foot != null) {
      addRows(foot, rows);
    }
    return(rows);
  }

  /**
   * Appends only the direct tr children of the section, in order; rows nested deeper are not
   * collected.
   */
  static void addRows(Node section, ArrayList<Node> rows) {
    for (Node child = section.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ("tr".equalsIgnoreCase(Utils.localNameOf(child))) {
        rows.add(child);
      }
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getRows()
   */
  @Override
  public HTMLCollection getRows() {
    // The collection is a snapshot of the rows at this call and does not reflect later inserts or
    // deletes, so call getRows again after changing the table.
    return(new ListCollection(rows()));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getTBodies()
   */
  @Override
  public HTMLCollection getTBodies() {
    return(new HTMLCollectionImpl(this, new HTMLDocumentImpl.TagFilter("tbody"), false));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getAlign()
   */
  @Override
  public String getAlign() {
    // align, frame and rules are the table properties whose reads pass through
    // Utils.normalizeValue; the others return the raw attribute.
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setBgColor(java.lang.String)
   */
  @Override
  public void setBgColor(String bgColor) {
    setAttribute("bgcolor", bgColor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getBgColor()
   */
  @Override
  public String getBgColor() {
    return(getAttribute("bgcolor"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setBorder(java.lang.String)
   */
  @Override
  public void setBorder(String border) {
    setAttribute("border", border);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getBorder()
   */
  @Override
  public String getBorder() {
    return(getAttribute("border"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setCellPadding(java.lang.String)
   */
  @Override
  public void setCellPadding(String cellPadding) {
    setAttribute("cellpadding", cellPadding);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getCellPadding()
   */
  @Override
  public String getCellPadding() {
    return(getAttribute("cellpadding"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setCellSpacing(java.lang.String)
   */
  @Override
  public void setCellSpacing(String cellSpacing) {
    setAttribute("cellspacing", cellSpacing);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getCellSpacing()
   */
  @Override
  public String getCellSpacing() {
    return(getAttribute("cellspacing"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setFrame(java.lang.String)
   */
  @Override
  public void setFrame(String frame) {
    setAttribute("frame", frame);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getFrame()
   */
  @Override
  public String getFrame() {
    return(Utils.normalizeValue(getAttribute("frame")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setRules(java.lang.String)
   */
  @Override
  public void setRules(String rules) {
    setAttribute("rules", rules);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getRules()
   */
  @Override
  public String getRules() {
    return(Utils.normalizeValue(getAttribute("rules")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setSummary(java.lang.String)
   */
  @Override
  public void setSummary(String summary) {
    setAttribute("summary", summary);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getSummary()
   */
  @Override
  public String getSummary() {
    return(getAttribute("summary"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#createTHead()
   */
  @Override
  public HTMLElement createTHead() {
    // An existing head is returned as is, so repeated calls give the same element.
    HTMLTableSectionElement head = getTHead();
    if (head == null) {
      // Creates the head in the table's namespace with its prefix, then places it with setTHead so
      // the ordering applies. The cast requires the document to return an HTMLTableSectionElement
      // for thead.
      head = (HTMLTableSectionElement) getOwnerDocument().createElementNS(getNamespaceURI(), prefixed("thead"));
      setTHead(head);
    }
    return(head);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#deleteTHead()
   */
  @Override
  public void deleteTHead() {
    HTMLTableSectionElement head = getTHead();
    if (head != null) {
      removeChild(head);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#createTFoot()
   */
  @Override
  public HTMLElement createTFoot() {
    HTMLTableSectionElement foot = getTFoot();
    if (foot == null) {
      foot = (HTMLTableSectionElement) getOwnerDocument().createElementNS(getNamespaceURI(), prefixed("tfoot"));
      setTFoot(foot);
    }
    return(foot);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#deleteTFoot()
   */
  @Override
  public void deleteTFoot() {
    HTMLTableSectionElement foot = getTFoot();
    if (foot != null) {
      removeChild(foot);
    }
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#createCaption()
   */
  @Override
  public HTMLElement createCaption() {
    HTMLTableCaptionElement caption = getCaption();
    if (caption == null) {
      // setCaption makes the new caption the table's first child.
      caption = (HTMLTableCaptionElement) getOwnerDocument().createElementNS(getNamespaceURI(), prefixed("caption"));
      setCaption(caption);
    }
    return(caption);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#deleteCaption()
   */
  @Override
  public void deleteCaption() {
    HTMLTableCaptionElement caption = getCaption();
    if (caption != null) {
      removeChild(caption);
    }
  }

  /**
   * The name with the table's own prefix, so new elements get the same namespace form.
   */
  private String prefixed(String localName) {
    // Example: a table with prefix h yields h:tr for tr; with no prefix the bare name is used.
    return((getPrefix() != null) ? getPrefix() + ":" + localName : localName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#insertRow(int)
   */
  @Override
  public HTMLElement insertRow(int index) throws DOMException {
    // -1 or the row count appends a row after the last row (or into a new body when there is
    // none); otherwise the row goes before the row at the index, in that row's section.
    ArrayList<Node> rows = rows();
    // Valid indexes run from -1 to the row count. With 3 rows, 3 appends and 4 throws
    // INDEX_SIZE_ERR.
    if (index < -1 || index > rows.size()) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM013 Row index out of range."));
    }
    // The row is created only after the range check passes, so a bad index leaves the document
    // unchanged.
    HTMLElement row = (HTMLElement) getOwnerDocument().createElementNS(getNamespaceURI(), prefixed("tr"));
    if (index == -1 || index == rows.size()) {
      if (rows.isEmpty()) {
        // With no rows, the new row goes into the first tbody child, and a new tbody is appended
        // when the table has none.
        Element body = findChild("tbody");
        if (body == null) {
          body = getOwnerDocument().createElementNS(getNamespaceURI(), prefixed("tbody"));
          appendChild(body);
        }
        body.appendChild(row);
      } else {
        Node last = rows.get(rows.size() - 1);
        // Appending puts the row right after the last row, inside that row's own parent, which may
        // be the foot. A null next sibling makes insertBefore append.
        last.getParentNode().insertBefore(row, last.getNextSibling());
      }
    } else {
      Node before = rows.get(index);
      // The new row takes the position of the row at the index, in the same parent. Example: with
      // one head row and one body row, insertRow(1) puts the new row at the start of the body.
      before.getParentNode().insertBefore(row, before);
    }
    return(row);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableElement#deleteRow(int)
   */
  @Override
  public void deleteRow(int index) throws DOMException {
    // -1 deletes the last row.
    ArrayList<Node> rows = rows();
    if (index == -1) {
      // With no rows this gives -1, which the range check below rejects.
      index = rows.size() - 1;
    }
    // Example: with 2 rows, 0 and 1 are accepted, and so is -1 because it became 1; 2 throws
    // INDEX_SIZE_ERR.
    if (index < 0 || index >= rows.size()) {
      throw(new DOMException(DOMException.INDEX_SIZE_ERR, "HTM014 Row index out of range."));
    }
    Node row = rows.get(index);
    // The row is removed from its own parent, which may be a section or the table itself.
    row.getParentNode().removeChild(row);
  }

  /**
   * A collection over the nodes found when it was made.
   */
  static final class ListCollection implements HTMLCollection {

    /**
     * The list passed in is kept without copying, and this class never changes it.
     */
    private final ArrayList<Node> nodes;

    ListCollection(ArrayList<Node> nodes) {
      this.nodes = nodes;
    }

    @Override
    public int getLength() {
      return(this.nodes.size());
    }

    @Override
    public Node item(int index) {
      // Out-of-range indexes, including negatives, return null instead of throwing.
      return((index >= 0 && index < this.nodes.size()) ? this.nodes.get(index) : null);
    }

    @Override
    public Node namedItem(String name) {
      // Returns the first node in list order that HTMLDocumentImpl.matchesName accepts, or null if
      // none does.
      for (int i = 0; i < this.nodes.size(); i++) {
        if (HTMLDocumentImpl.matchesName(this.nodes.get(i), name)) {
          return(this.nodes.get(i));
        }
      }
      return(null);
    }
  }

}
