/*
 * Lays out a table: builds the grid of its rows and cells, taking column and row spans into
 * account, sizes the columns from the minimum and preferred widths of their cells so that they
 * fill the width the table box was given, and stacks the captions and row groups. The row group
 * formatter stacks the rows and the row formatter puts the cells into the columns; cells that
 * span rows are stretched over them at the end.
 */
package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.List;

public class TableFormatter extends BoxFormatter {

  /**
   * The rows of the table in display order: header groups first, footer groups last.
   */
  private final List rows = new ArrayList();
  private int columnCount;
  private int[] columnMin = new int[0];
  private int[] columnMax = new int[0];

  /**
   * The x of each column and its width, relative to the content origin of the table.
   */
  int[] columnX = new int[0];
  int[] columnWidth = new int[0];

  public TableFormatter(final ComputedStyle view) {
    super(view);
  }

  public boolean isTableFormatter() {
    return true;
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new TableFormatter(forStyle);
    return forStyle.formatter;
  }

  final TableBox getTable() {
    return (TableBox) view;
  }

  final List getRows() {
    return rows;
  }

  final int getColumnCount() {
    return columnCount;
  }

  /**
   * Collects the rows in display order and gives every cell its first row and column.
   */
  private void buildGrid() {
    rows.clear();
    final List headers = new ArrayList();
    final List bodies = new ArrayList();
    final List footers = new ArrayList();
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableRowGroup() && ((ComputedStyle) child).isDisplayed()) {
        final TableRowGroupBox group = (TableRowGroupBox) child;
        final List target = group.isHeader() ? headers : group.isFooter() ? footers : bodies;
        for (BoxView row = group.getFirstChild(); row != null; row = row.getNextSibling()) {
          if (row.isTableRow() && ((ComputedStyle) row).isDisplayed()) {
            target.add(row);
          }
        }
      }
    }
    rows.addAll(headers);
    rows.addAll(bodies);
    rows.addAll(footers);
    // occupied columns per row, from row spans of the rows above
    final List occupied = new ArrayList();
    columnCount = 0;
    for (int r = 0; r < rows.size(); r++) {
      final TableRowBox row = (TableRowBox) rows.get(r);
      int column = 0;
      for (BoxView child = row.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!child.isTableCell()) {
          continue;
        }
        final TableCellBox cell = (TableCellBox) child;
        while (isOccupied(occupied, r, column)) {
          column++;
        }
        cell.row = r;
        cell.column = column;
        final int rowSpan = Math.min(cell.getRowSpan(), rows.size() - r);
        final int columnSpan = cell.getColumnSpan();
        for (int i = 0; i < rowSpan; i++) {
          for (int j = 0; j < columnSpan; j++) {
            occupy(occupied, r + i, column + j);
          }
        }
        column += columnSpan;
        columnCount = Math.max(columnCount, column);
      }
    }
  }

  private static boolean isOccupied(final List occupied, final int row, final int column) {
    if (row >= occupied.size()) {
      return false;
    }
    final List columns = (List) occupied.get(row);
    return column < columns.size() && columns.get(column) != null;
  }

  private static void occupy(final List occupied, final int row, final int column) {
    while (occupied.size() <= row) {
      occupied.add(new ArrayList());
    }
    final List columns = (List) occupied.get(row);
    while (columns.size() <= column) {
      columns.add(null);
    }
    columns.set(column, Boolean.TRUE);
  }

  /**
   * The minimum and preferred width of every column from the cells in it; cells that span
   * columns give their surplus to the spanned columns in equal parts.
   */
  private void measureColumns(final int availWidth) {
    columnMin = new int[columnCount];
    columnMax = new int[columnCount];
    final int[] sizes = new int[3];
    final List spanning = new ArrayList();
    for (int r = 0; r < rows.size(); r++) {
      for (BoxView child = ((BoxView) rows.get(r)).getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!child.isTableCell()) {
          continue;
        }
        final TableCellBox cell = (TableCellBox) child;
        if (cell.getColumnSpan() > 1) {
          spanning.add(cell);
          continue;
        }
        cell.measure(sizes, availWidth, 5);
        columnMin[cell.column] = Math.max(columnMin[cell.column], sizes[0]);
        columnMax[cell.column] = Math.max(columnMax[cell.column], Math.max(sizes[0], sizes[2]));
      }
    }
    final int spacing = getTable().horizontalSpacing;
    for (int i = 0; i < spanning.size(); i++) {
      final TableCellBox cell = (TableCellBox) spanning.get(i);
      cell.measure(sizes, availWidth, 5);
      final int last = Math.min(columnCount, cell.column + cell.getColumnSpan());
      int min = 0;
      int max = 0;
      for (int c = cell.column; c < last; c++) {
        min += columnMin[c];
        max += columnMax[c];
      }
      final int gaps = (last - cell.column - 1) * spacing;
      final int n = Math.max(1, last - cell.column);
      final int extraMin = Math.max(0, sizes[0] - gaps - min);
      final int extraMax = Math.max(0, Math.max(sizes[0], sizes[2]) - gaps - max);
      for (int c = cell.column; c < last; c++) {
        columnMin[c] += extraMin / n + (c - cell.column < extraMin % n ? 1 : 0);
        columnMax[c] += extraMax / n + (c - cell.column < extraMax % n ? 1 : 0);
      }
    }
  }

  private int spacingWidth() {
    return (columnCount + 1) * getTable().horizontalSpacing;
  }

  void measureChildren(final int[] out, final int width, final int option) {
    buildGrid();
    measureColumns(width);
    int min = 0;
    int max = 0;
    for (int c = 0; c < columnCount; c++) {
      min += columnMin[c];
      max += columnMax[c];
    }
    final int[] sizes = new int[3];
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableCaption()) {
        ((ComputedStyle) child).measure(sizes, width, option);
        min = Math.max(min, sizes[0]);
      }
    }
    out[0] = min + spacingWidth();
    out[1] = 0;
    out[2] = Math.max(min, max) + spacingWidth();
  }

  /**
   * Shares the width among the columns: between their minimum and preferred widths while it is
   * narrower than the preferred widths, in proportion to the preferred widths beyond that.
   */
  private void sizeColumns(final int availWidth) {
    columnWidth = new int[columnCount];
    columnX = new int[columnCount];
    int sumMin = 0;
    int sumMax = 0;
    for (int c = 0; c < columnCount; c++) {
      sumMin += columnMin[c];
      sumMax += columnMax[c];
    }
    final int target = Math.max(sumMin, availWidth - spacingWidth());
    for (int c = 0; c < columnCount; c++) {
      if (target >= sumMax) {
        columnWidth[c] = sumMax > 0 ? columnMax[c] + (int) ((long) (target - sumMax) * columnMax[c] / sumMax)
            : target / Math.max(1, columnCount);
      } else {
        final int range = sumMax - sumMin;
        columnWidth[c] = columnMin[c]
            + (range > 0 ? (int) ((long) (target - sumMin) * (columnMax[c] - columnMin[c]) / range) : 0);
      }
    }
    final int spacing = getTable().horizontalSpacing;
    int x = spacing;
    for (int c = 0; c < columnCount; c++) {
      columnX[c] = x;
      x += columnWidth[c] + spacing;
    }
  }

  /**
   * The width of the columns from the cell's column on, with the spacing between them.
   */
  final int spanWidth(final TableCellBox cell) {
    final int last = Math.min(columnCount, cell.column + cell.getColumnSpan());
    int result = 0;
    for (int c = cell.column; c < last; c++) {
      result += columnWidth[c];
    }
    return result + Math.max(0, last - cell.column - 1) * getTable().horizontalSpacing;
  }

  public void layout(final int availWidth, final int availHeight) {
    buildGrid();
    measureColumns(availWidth);
    sizeColumns(availWidth);
    int y = 0;
    boolean rowsStarted = false;
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ComputedStyle box = (ComputedStyle) child;
      if (child.isTableRowGroup()) {
        if (!rowsStarted) {
          y += getTable().verticalSpacing;
          rowsStarted = true;
          y = layoutRowGroups(y, availWidth, availHeight);
        }
      } else {
        box.layout(0, y, availWidth, availHeight);
        if (box.isNormalFlow()) {
          y += box.getMarginBoxHeight();
        }
      }
    }
    stretchRowSpans();
    contentBounds.width = availWidth;
    contentBounds.height = y;
  }

  private int layoutRowGroups(int y, final int availWidth, final int availHeight) {
    for (int pass = 0; pass < 3; pass++) {
      for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.isTableRowGroup()) {
          final TableRowGroupBox group = (TableRowGroupBox) child;
          final int kind = group.isHeader() ? 0 : group.isFooter() ? 2 : 1;
          if (kind == pass) {
            final ComputedStyle box = (ComputedStyle) child;
            box.layout(0, y, availWidth, availHeight);
            y += box.getMarginBoxHeight();
          }
        }
      }
    }
    return y;
  }

  /**
   * Cells that span rows get the height of all the rows they span.
   */
  private void stretchRowSpans() {
    final int spacing = getTable().verticalSpacing;
    for (int r = 0; r < rows.size(); r++) {
      for (BoxView child = ((BoxView) rows.get(r)).getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.isTableCell() && ((TableCellBox) child).getRowSpan() > 1) {
          final TableCellBox cell = (TableCellBox) child;
          final int last = Math.min(rows.size(), r + cell.getRowSpan());
          int total = 0;
          for (int i = r; i < last; i++) {
            total += ((ComputedStyle) rows.get(i)).height;
          }
          cell.stretchTo(total + (last - r - 1) * spacing);
        }
      }
    }
  }
}
