/*
 * Lays out the cells of a table row: each cell goes into the columns it spans, as the table
 * formatter sized them, and the row is as high as its tallest cell that spans one row; those
 * cells are stretched to the row height.
 */
package com.dallator.xml.core.view.css;

public class TableRowFormatter extends BoxFormatter {

  public TableRowFormatter(final ComputedStyle view) {
    super(view);
  }

  public boolean isTableRowFormatter() {
    return true;
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new TableRowFormatter(forStyle);
    return forStyle.formatter;
  }

  public void layout(final int availWidth, final int availHeight) {
    final TableBox table = ((TableRowBox) view).getTableBox();
    final TableFormatter tableFormatter = table != null && table.formatter instanceof TableFormatter
        ? (TableFormatter) table.formatter : null;
    int rowHeight = 0;
    int x = 0;
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ComputedStyle box = (ComputedStyle) child;
      if (child.isTableCell() && tableFormatter != null && ((TableCellBox) child).column < tableFormatter.getColumnCount()) {
        final TableCellBox cell = (TableCellBox) child;
        cell.layout(tableFormatter.columnX[cell.column], 0, tableFormatter.spanWidth(cell), availHeight);
        if (cell.getRowSpan() == 1) {
          rowHeight = Math.max(rowHeight, cell.getMarginBoxHeight());
        }
      } else {
        box.layout(x, 0, availWidth, availHeight);
        rowHeight = Math.max(rowHeight, box.getMarginBoxHeight());
      }
      x = box.position.x + box.width;
    }
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableCell() && ((TableCellBox) child).getRowSpan() == 1) {
        ((TableCellBox) child).stretchTo(rowHeight);
      }
    }
    contentBounds.width = availWidth;
    contentBounds.height = rowHeight;
  }

  void measureChildren(final int[] out, final int width, final int option) {
    int min = 0;
    int max = 0;
    final int[] sizes = new int[3];
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      ((ComputedStyle) child).measure(sizes, width, option);
      min += sizes[0];
      max += sizes[2];
    }
    out[0] = min;
    out[1] = 0;
    out[2] = max;
  }
}
