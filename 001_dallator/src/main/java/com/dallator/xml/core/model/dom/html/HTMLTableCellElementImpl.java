/*
 * Reflects the attributes of a td or th table cell and computes the cell's position in its row.
 * Each property maps to one attribute: strings go through setAttribute and getAttribute, spans
 * through the integer helpers, and nowrap through the boolean helpers. Align, scope and valign
 * pass through Utils.normalizeValue when read. getCellIndex is the only member that looks at the
 * tree, and it does so by counting earlier sibling cells.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLTableCellElement;

public class HTMLTableCellElementImpl extends HTMLElementImpl implements HTMLTableCellElement {

  private static final long serialVersionUID = -6418803122963851473L;

  public HTMLTableCellElementImpl(HTMLDocumentImpl owner, String namespace, String tagName) {
    super(owner, namespace, tagName);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getCellIndex()
   */
  @Override
  public int getCellIndex() {
    // The index among the td and th cells of the same row.
    int index = 0;
    // Walks back from this cell through the earlier siblings under the same parent. The cell
    // itself and any later sibling are never counted, so the first cell gets 0.
    for (Node sibling = getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      String name = Utils.localNameOf(sibling);
      // The name test ignores case, so TD and th both count, and a sibling with any other name is
      // passed over. Example: in a row whose children are td, th, td, the third cell gets index 2.
      if ("td".equalsIgnoreCase(name) || "th".equalsIgnoreCase(name)) {
        index++;
      }
    }
    // A cell with no parent or no earlier cells returns 0.
    return(index);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setAbbr(java.lang.String)
   */
  @Override
  public void setAbbr(String abbr) {
    // abbr, like the other string properties, is stored exactly as passed, with no validation or
    // case change.
    setAttribute("abbr", abbr);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getAbbr()
   */
  @Override
  public String getAbbr() {
    return(getAttribute("abbr"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setAlign(java.lang.String)
   */
  @Override
  public void setAlign(String align) {
    setAttribute("align", align);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getAlign()
   */
  @Override
  public String getAlign() {
    return(Utils.normalizeValue(getAttribute("align")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setAxis(java.lang.String)
   */
  @Override
  public void setAxis(String axis) {
    setAttribute("axis", axis);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getAxis()
   */
  @Override
  public String getAxis() {
    return(getAttribute("axis"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setBgColor(java.lang.String)
   */
  @Override
  public void setBgColor(String bgColor) {
    // The DOM property bgColor is stored under the lowercase name bgcolor.
    setAttribute("bgcolor", bgColor);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getBgColor()
   */
  @Override
  public String getBgColor() {
    return(getAttribute("bgcolor"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setCh(java.lang.String)
   */
  @Override
  public void setCh(String ch) {
    // The DOM name ch maps to the attribute char.
    setAttribute("char", ch);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getCh()
   */
  @Override
  public String getCh() {
    return(getAttribute("char"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setChOff(java.lang.String)
   */
  @Override
  public void setChOff(String chOff) {
    // chOff maps to the attribute charoff.
    setAttribute("charoff", chOff);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getChOff()
   */
  @Override
  public String getChOff() {
    return(getAttribute("charoff"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setColSpan(int)
   */
  @Override
  public void setColSpan(int colSpan) {
    setIntAttribute("colspan", colSpan);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getColSpan()
   */
  @Override
  public int getColSpan() {
    // colspan is read with 1 as the second argument of getIntAttribute, as rowspan is.
    return(getIntAttribute("colspan", 1));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setHeaders(java.lang.String)
   */
  @Override
  public void setHeaders(String headers) {
    // headers is stored as one string; any list of ids inside it is not split here.
    setAttribute("headers", headers);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getHeaders()
   */
  @Override
  public String getHeaders() {
    return(getAttribute("headers"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setHeight(java.lang.String)
   */
  @Override
  public void setHeight(String height) {
    setAttribute("height", height);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getHeight()
   */
  @Override
  public String getHeight() {
    return(getAttribute("height"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setNoWrap(boolean)
   */
  @Override
  public void setNoWrap(boolean noWrap) {
    // nowrap is a boolean attribute, written and read with the boolean helpers rather than as a
    // string.
    setBooleanAttribute("nowrap", noWrap);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getNoWrap()
   */
  @Override
  public boolean getNoWrap() {
    return(getBooleanAttribute("nowrap"));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setRowSpan(int)
   */
  @Override
  public void setRowSpan(int rowSpan) {
    setIntAttribute("rowspan", rowSpan);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getRowSpan()
   */
  @Override
  public int getRowSpan() {
    return(getIntAttribute("rowspan", 1));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setScope(java.lang.String)
   */
  @Override
  public void setScope(String scope) {
    setAttribute("scope", scope);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getScope()
   */
  @Override
  public String getScope() {
    // scope, align and valign are the three cell properties whose reads go through
    // Utils.normalizeValue; the rest come back raw.
    return(Utils.normalizeValue(getAttribute("scope")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setVAlign(java.lang.String)
   */
  @Override
  public void setVAlign(String vAlign) {
    // vAlign is stored under valign.
    setAttribute("valign", vAlign);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getVAlign()
   */
  @Override
  public String getVAlign() {
    return(Utils.normalizeValue(getAttribute("valign")));
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#setWidth(java.lang.String)
   */
  @Override
  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /* (non-Javadoc)
   * @see org.w3c.dom.html.HTMLTableCellElement#getWidth()
   */
  @Override
  public String getWidth() {
    return(getAttribute("width"));
  }

}
