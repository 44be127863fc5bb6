/*
 * The box of a table row group as the editor's table tools see it (see table.TableMatrix): its
 * rows, the next group of the table (on the next page too) and whether it is the header or
 * footer.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class TableRowGroupBoxView extends TableRowGroupBox {

  public TableRowGroupBoxView(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableRowGroupBoxView(final BoxView parent) {
    super(parent);
  }

  public boolean isTableHeaderGroup() {
    return isHeader();
  }

  public boolean isTableFooterGroup() {
    return isFooter();
  }

  public TableRowBoxView getFirstRow() {
    for (BoxView child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof TableRowBoxView) {
        return (TableRowBoxView) child;
      }
    }
    return null;
  }

  /**
   * The next row group of the table; with acrossPages the first group of the table's part on the
   * next page follows the last one on this page.
   */
  public TableRowGroupBoxView getNextGroup(final boolean acrossPages) {
    for (BoxView sibling = getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling instanceof TableRowGroupBoxView) {
        return (TableRowGroupBoxView) sibling;
      }
    }
    final BoxView table = getParent();
    if (acrossPages && table != null && table.getNextTwin() != null) {
      for (BoxView child = table.getNextTwin().getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof TableRowGroupBoxView) {
          return (TableRowGroupBoxView) child;
        }
      }
    }
    return null;
  }
}
