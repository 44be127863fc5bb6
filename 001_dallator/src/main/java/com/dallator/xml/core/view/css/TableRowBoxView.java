/*
 * The box of a table row as the editor's table tools see it (see table.TableMatrix): its number
 * in the table and the cell that covers each column of it (a cell spanning rows or columns
 * stands in every slot it covers).
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class TableRowBoxView extends TableRowBox {

  private List cells = new ArrayList();
  private int rowNumber;

  public TableRowBoxView(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableRowBoxView(final BoxView parent) {
    super(parent);
  }

  /**
   * The cells of the row by column, as the table matrix placed them.
   */
  public void setCells(final List cells) {
    this.cells = cells;
  }

  public TableCellBoxView getCell(final int column) {
    return column >= 0 && column < cells.size() ? (TableCellBoxView) cells.get(column) : null;
  }

  public void setRowNumber(final int rowNumber) {
    this.rowNumber = rowNumber;
  }

  public int getRowNumber() {
    return rowNumber;
  }

  /**
   * The next row of the table, in this group or the following ones (on the next page too).
   */
  public TableRowBoxView getNextRow() {
    for (BoxView sibling = getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling instanceof TableRowBoxView) {
        return (TableRowBoxView) sibling;
      }
    }
    if (getParent() instanceof TableRowGroupBoxView) {
      for (TableRowGroupBoxView group = ((TableRowGroupBoxView) getParent()).getNextGroup(true); group != null;
          group = group.getNextGroup(true)) {
        final TableRowBoxView first = group.getFirstRow();
        if (first != null) {
          return first;
        }
      }
    }
    return null;
  }
}
