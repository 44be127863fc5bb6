/*
 * A table row. Its cells are placed into the columns the table formatter sized.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class TableRowBox extends BlockBox {

  public TableRowBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableRowBox(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return TABLE_ROW_BOX_VIEW_TYPE;
  }

  public boolean requiresTable() {
    return true;
  }

  public boolean isTableRowBoxView() {
    return true;
  }

  final TableBox getTableBox() {
    for (BoxView box = getParent(); box != null; box = box.getParent()) {
      if (box instanceof TableBox) {
        return (TableBox) box;
      }
    }
    return null;
  }

  /**
   * The row after this one in its group, or with acrossGroups the first row of the following
   * groups when this row is the last of its group; null after the last row.
   */
  public TableRowBox getNextRow(final boolean acrossGroups) {
    for (BoxView sibling = getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling.isTableRow()) {
        return (TableRowBox) sibling;
      }
    }
    if (acrossGroups && getParent() != null) {
      for (BoxView group = getParent().getNextSibling(); group != null; group = group.getNextSibling()) {
        for (BoxView row = group.getFirstChild(); row != null; row = row.getNextSibling()) {
          if (row.isTableRow()) {
            return (TableRowBox) row;
          }
        }
      }
    }
    return null;
  }

  /**
   * The cells of the row in order.
   */
  public List getCells() {
    final List cells = new ArrayList();
    for (BoxView child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableCell()) {
        cells.add(child);
      }
    }
    return cells;
  }

  void updateBoxStyle() {
    super.updateBoxStyle();
    margin.setPixel(0);
    padding.setPixel(0);
  }
}
