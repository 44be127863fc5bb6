/*
 * The box of a table cell as the editor's table tools see it (see table.TableMatrix): the column
 * and row it starts in, the ones after its spans, and its width measurements.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class TableCellBoxView extends TableCellBox {

  public TableCellBoxView(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableCellBoxView(final BoxView parent) {
    super(parent);
  }

  /**
   * Reads the spans of the cell again (the table matrix places it with them).
   */
  public void updateStyle() {
    readSpans();
  }

  public TableCellBoxView getNextCellInRow() {
    for (BoxView sibling = getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling instanceof TableCellBoxView) {
        return (TableCellBoxView) sibling;
      }
    }
    return null;
  }

  public void setColumnNumber(final int columnNumber) {
    column = columnNumber;
  }

  public int getColumnNumber() {
    return column;
  }

  public int getNextColumnNumber() {
    return column + getColumnSpan();
  }

  /**
   * The number of the row the cell starts in (that of its row box).
   */
  public int getRowNumber() {
    return getParent() instanceof TableRowBoxView ? ((TableRowBoxView) getParent()).getRowNumber() : row;
  }

  public int getNextRowNumber() {
    return getRowNumber() + getUsedRowSpan();
  }

  /**
   * The rows the cell spans, at most to the end of its table.
   */
  public int getUsedRowSpan() {
    int rows = 1;
    if (getParent() instanceof TableRowBoxView) {
      for (TableRowBoxView next = ((TableRowBoxView) getParent()).getNextRow(); next != null && rows < getRowSpan();
          next = next.getNextRow()) {
        rows++;
      }
    }
    return rows;
  }

  /**
   * The CSS width of the cell.
   */
  public LengthProperty getWidthComputedValue() {
    return cssWidth;
  }

  /**
   * Fills mmwb with the cell's minimum width with wrapping, its minimum width and its maximum width
   * in the containing width (the minimum width is that of the widest word either way; the
   * caller's column pass does not change the measurement).
   */
  public void computeMinMaxWidthInternal(final int[] mmwb, final int containingWidth, final int pass) {
    final int[] sizes = new int[3];
    measure(sizes, containingWidth, 5);
    mmwb[0] = sizes[0];
    mmwb[1] = sizes[0];
    mmwb[2] = Math.max(sizes[0], sizes[2]);
  }

  /**
   * The part of the cell's width its collapsed borders share with the neighbours: none, as the
   * tables lay out separated borders.
   */
  public int getCollapsedWidth() {
    return 0;
  }
}
