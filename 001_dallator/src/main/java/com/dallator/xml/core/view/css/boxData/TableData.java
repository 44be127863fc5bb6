/*
 * The rows, columns and cells of a table box for the editor's table tools (column and row
 * resizing and selection): the table matrix of the whole table (all its parts on all pages), the
 * rows of this part, the column boundaries of the last layout and the cells under a point.
 */
package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.util.List;

public class TableData {

  private final TableBox table;
  private final TableMatrix matrix = new TableMatrix(this);

  public TableData(final TableBox table) {
    this.table = table;
  }

  /**
   * The first row group of the table (of its first part when it is split over pages).
   */
  public TableRowGroupBoxView getFirstRowGroup() {
    for (BoxView child = table.getFirstTwin().getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof TableRowGroupBoxView) {
        return (TableRowGroupBoxView) child;
      }
    }
    return null;
  }

  public TableRowBoxView getFirstRow() {
    for (TableRowGroupBoxView group = getFirstRowGroup(); group != null; group = group.getNextGroup(true)) {
      if (group.getFirstRow() != null) {
        return group.getFirstRow();
      }
    }
    return null;
  }

  /**
   * The matrix of the table's cells, built from the current boxes; its columns carry the offsets
   * and widths of the last layout.
   */
  public TableMatrix getMatrix() {
    matrix.computeCellMatrix();
    final int laidOut = table.getColumnCount();
    for (int i = 0; i < matrix.getColumnCount() && i < laidOut; i++) {
      matrix.getColumn(i).setXOffset(table.getColumnLeft(i));
      matrix.getColumn(i).getWidth().setPixel(table.getColumnWidth(i));
    }
    return matrix;
  }

  public int getRowCount() {
    return getMatrix().getRowCount();
  }

  public TableRowBoxView getRow(final int rowNumber) {
    return getMatrix().getRow(rowNumber);
  }

  /**
   * The number of the first row in this part of the table, or -1 when it holds none.
   */
  public int getFirstRowIndex() {
    getMatrix();
    final TableRowBoxView first = firstLocalRow();
    return first != null ? first.getRowNumber() : -1;
  }

  /**
   * The number of the last row in this part of the table, or -1 when it holds none.
   */
  public int getLastRowIndex() {
    getMatrix();
    TableRowBoxView last = null;
    for (TableRowBoxView row = firstLocalRow(); row != null && isLocal(row); row = row.getNextRow()) {
      last = row;
    }
    return last != null ? last.getRowNumber() : -1;
  }

  /**
   * The number of rows in this part of the table.
   */
  public int getLocalRowCount() {
    final int first = getFirstRowIndex();
    return first < 0 ? 0 : getLastRowIndex() - first + 1;
  }

  /**
   * The cells of the row by column (a spanning cell in every slot it covers), or null.
   */
  public List getRowCellsList(final int rowNumber) {
    final List rows = getMatrix().getCellRowMatrix();
    return rowNumber >= 0 && rowNumber < rows.size() ? (List) rows.get(rowNumber) : null;
  }

  /**
   * The cells of the column by row, or null.
   */
  public List getColumnCellsList(final int column) {
    final TableMatrix.Column result = getMatrix().getColumn(column);
    return result != null ? result.getColumnCells() : null;
  }

  /**
   * The x of the line before column i (i = column count: after the last one), relative to the
   * table's border box.
   */
  public int getColumnBoundary(final int i) {
    return table.getColumnBoundary(i);
  }

  public TableMatrix.Column getColumnForPosition(final int x) {
    return getMatrix().getColumn(table.getColumnAt(x));
  }

  /**
   * The row of this part of the table under the absolute y, or null.
   */
  public TableRowBoxView getRowForPosition(final int y) {
    getMatrix();
    for (TableRowBoxView row = firstLocalRow(); row != null && isLocal(row); row = row.getNextRow()) {
      if (y >= row.getY() && y < row.getY() + row.getHeight()) {
        return row;
      }
    }
    return null;
  }

  public int getBorderSpacingHorizontal() {
    return table.getBorderSpacingHorizontal();
  }

  public int getBorderSpacingVertical() {
    return table.getBorderSpacingVertical();
  }

  private TableRowBoxView firstLocalRow() {
    for (BoxView child = table.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof TableRowGroupBoxView && ((TableRowGroupBoxView) child).getFirstRow() != null) {
        return ((TableRowGroupBoxView) child).getFirstRow();
      }
    }
    return null;
  }

  private boolean isLocal(final TableRowBoxView row) {
    return row.getParent() != null && row.getParent().getParent() == table;
  }
}
