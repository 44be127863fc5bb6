package com.dallator.xml.core.view.css.table;

import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.boxData.TableData;

import java.util.ArrayList;
import java.util.List;

/**
 * TableMatrix represents a matrix of covolved rows, columns, row- and colgroups as cells.
 * <br><br>
 * It manages the layout of the table from the content and keeps attribut widths
 * of columns and other table relevant information.
 */
public class TableMatrix {
  /**
   * The representing table data
   */
  private TableData tableData;
  /**
   * The list of {@link Column}.
   */
  private ArrayList columns = new ArrayList(5);
  /**
   * The list of {@link TableRowBoxView}
   */
  private List rows = new ArrayList(5);
  /**
   * The list of list of {@link TableCellBoxView}.
   */
  private List cellRowMatrix = new ArrayList(5);

  /**
   * Creates a table matrix.
   * @param tableData The representing table data.
   */
  public TableMatrix(TableData tableData) {
    this.tableData = tableData;
  }

  public boolean computeCellMatrix() {
    return computeCellMatrix(false);
  }

  /**
   * Computes this matrix.
   * @param forceRelayout If <code>true</code> the layout will be forced.
   * @return <code>true</code> if the matrix was really computed.
   */
  public boolean computeCellMatrix(boolean forceRelayout) {
    // Rebuilds rows and cell slots from the row groups, in group order. Each row list already in
    // the matrix is emptied and reused rather than replaced, so the rows that hold it through
    // setCells see the refill.
    TableRowGroupBoxView currentGroup = tableData.getFirstRowGroup();

    int rowCount = 0;
    int columnCount = 0;
    List twinList = null;
    List twinRowList = new ArrayList();

    rows.clear();
    // Only the inner lists are cleared. The outer list keeps its length, and layoutRow reuses
    // these lists by index.
    for (int i = cellRowMatrix.size() - 1; i >= 0; i--) {
      ((List) cellRowMatrix.get(i)).clear();
    }

    while (currentGroup != null) {

      TableRowBoxView currentRow = currentGroup.getFirstRow();
      if (currentRow != null) {
        while (currentRow != null) {
          columnCount = layoutRow(twinList, rowCount, currentRow, columnCount);
          currentRow = (TableRowBoxView) currentRow.getNextSibling();
          rowCount++;
        }
      } else {
        // A group without rows still takes one matrix row, backed by an empty list.
        if (cellRowMatrix.size() <= rowCount) {
          twinList = new ArrayList(1);
          cellRowMatrix.add(twinList);
        }
        rowCount++;
      }

      TableRowGroupBoxView currentGroup2 = currentGroup;
      currentGroup = currentGroup.getNextGroup(true);

      if (currentGroup != null) {
        // Between consecutive body twins, rows created past rowCount by row spans are kept. The
        // spans then continue into the next twin.
        if (isConsecutiveTwins(currentGroup2, currentGroup)) {
          continue;
        }
        // Only a body group followed by a header or footer gets here, since the twin case returned
        // above. Span rows past rowCount are parked in twinRowList. The loop has no increment
        // because each remove shifts the next row down to index j.
        if (isTwinBoundary(currentGroup2, currentGroup)) {
          for (int j = rowCount; j < cellRowMatrix.size();) {
            twinRowList.add(cellRowMatrix.remove(j));
          }
        } else if (isBodyBoundary(currentGroup2, currentGroup)) {
          // Span rows created by a header or footer group are dropped first.
          if (!isBodyGroup(currentGroup2)) {
            for (int i4 = rowCount; i4 < cellRowMatrix.size();) {
              cellRowMatrix.remove(i4);
            }
          }
          // The parked span rows are reinserted directly after the rows laid out so far, so the
          // spans resume in this body group.
          for (int k = 0; k < twinRowList.size(); k++) {
            List list6 = (List) twinRowList.get(k);
            cellRowMatrix.add(rowCount + k, list6);
          }
          twinRowList.clear();
        } else if (!isBodyGroup(currentGroup2)) {
          // Span rows created by a header or footer group are dropped, so they never reach the
          // next group.
          for (int i3 = rowCount; i3 < cellRowMatrix.size();) {
            cellRowMatrix.remove(i3);
          }
        }
      } else {
        // After the last group, rows created only by spans that reach past the table end are
        // dropped.
        for (int l = rowCount; l < cellRowMatrix.size();) {
          cellRowMatrix.remove(l);
        }
      }
    }
    // Columns are rebuilt only when the widest row changed or a relayout is forced. A true result
    // tells the caller that the column set was adjusted.
    if (columnCount != columns.size() || forceRelayout) {
      adjustColumns(columns, columnCount);
      return true;
    }
    return false;
  }

  private boolean isConsecutiveTwins(TableRowGroupBoxView twin1, TableRowGroupBoxView twin2) {
    return isBodyGroup(twin1) && isBodyGroup(twin2) && twin2.getPreviousTwin() == twin1;
  }

  private boolean isTwinBoundary(TableRowGroupBoxView twin1, TableRowGroupBoxView twin2) {
    // Where it is called, the twin clause is already handled by isConsecutiveTwins. In practice
    // this matches a body group followed by a header or footer.
    return isBodyGroup(twin1) && (!isBodyGroup(twin2) || (twin2.getPreviousTwin() == twin1));
  }

  private boolean isBodyBoundary(TableRowGroupBoxView twin1, TableRowGroupBoxView twin2) {
    return (!isBodyGroup(twin1) || twin1.getNextTwin() == twin2) && isBodyGroup(twin2);
  }

  private boolean isBodyGroup(TableRowGroupBoxView group) {
    return !group.isTableHeaderGroup() && !group.isTableFooterGroup();
  }

  /**
   * Layouts a table row.
   * @param twinCellArray  the twinned row
   * @param rowCount the current row count
   * @param row The current row.
   * @param columnCount the current column count
   * @return the new column count
   */
  private int layoutRow(List twinCellArray, int rowCount, TableRowBoxView row, int columnCount) {
    List cellRow;
    // A row may already exist, pre-filled with cells that span down from earlier rows. A new row
    // is appended only when rowCount reaches the end.
    if (cellRowMatrix.size() <= rowCount) {
      cellRow = new ArrayList(row.getChildCount());
      cellRowMatrix.add(cellRow);
    } else {
      cellRow = (List) cellRowMatrix.get(rowCount);
    }
    assert (cellRowMatrix.size() > rowCount);
    // The row and the matrix share this list instance.
    row.setCells(cellRow);
    row.setRowNumber(rowCount);
    rows.add(row);
    TableCellBoxView currentCell = (TableCellBoxView) row.getFirstChild();
    int currentColumn = 0;
    while (currentCell != null) {
      // placeCell returns the start column actually used, which may be past occupied slots. Adding
      // the span gives the next free candidate.
      currentColumn = placeCell(row, rowCount, currentCell, currentColumn, cellRow, columnCount);
      currentColumn += currentCell.getColumnSpan();
      currentCell = currentCell.getNextCellInRow();
    }
    // The column count is the widest row seen so far, not the width of this row.
    if (currentColumn > columnCount) {
      columnCount = currentColumn;
    }
    return columnCount;
  }

  /**
   * Place a cell in the matrix
   * @param facacrow the faked row
   * @param fakerow the faked row number
   * @param cell the current cell to place
   * @param currentColumn the current column number
   * @param cellRow  the cell row list
   * @param columnCount the current column count
   * @return the new current column
   */
  private int placeCell(TableRowBoxView facacrow, int fakerow, TableCellBoxView cell, int currentColumn, List cellRow, int columnCount) {
    // Cell styles must be checked prior to the actual layouting process.
    cell.updateStyle();
    // Scans for colspan consecutive empty slots, starting at currentColumn. Example: for the row
    // [A, null, null, B], column 0 and span 2, slot 0 is taken, so the scan restarts at 1 and the
    // cell is placed at 1. If no gap fits, the cell goes after the last slot.
    if (currentColumn + cell.getColumnSpan() < cellRow.size()) {
      int i = 0;
      while (i < cell.getColumnSpan()) {
        if (cellRow.get(currentColumn + i) != null) {
          // On a collision the scan restarts just past the occupied slot.
          currentColumn += i + 1;
          i = 0;
          if (currentColumn + cell.getColumnSpan() >= cellRow.size()) {
            currentColumn = cellRow.size();
            break;
          }
        } else {
          i++;
        }
      }
    } else {
      currentColumn = cellRow.size();
    }
    // currentColumn is never above cellRow.size() here, so registering needs no padding in the
    // first row.
    registerCellSpan(cellRow, cell, currentColumn, fakerow);
    return currentColumn;
  }

  /**
   * Computes the column and row span of the given cell.
   * @param firstRow the current row
   * @param cell the cell to register
   * @param offset the current column
   * @param row the real row number (no twin repetition)
   */
  private void registerCellSpan(List firstRow, TableCellBoxView cell, int offset, int row) {
    // Writes the same cell reference into every slot it covers: colspan slots in each of rowspan
    // rows, starting at (row, offset).
    cell.setColumnNumber(offset);
    int rowspan = cell.getUsedRowSpan();
    int j;
    for (int rows = 0; rows < rowspan; rows++) {
      if (rows > 0) {
        // Rows below the matrix end are created as needed. computeCellMatrix trims those that
        // outlast their group.
        if (row + rows >= cellRowMatrix.size()) {
          firstRow = new ArrayList(5);
          cellRowMatrix.add(firstRow);
        } else {
          firstRow = (ArrayList) cellRowMatrix.get(row + rows);
        }
        assert (row + rows < cellRowMatrix.size());
        // Pads with nulls up to offset, so that the slot indexes below line up with the column
        // numbers.
        for (j = firstRow.size(); j < offset; j++) {
          firstRow.add(null);
        }
      }
      for (j = 0; j < cell.getColumnSpan(); j++) {
        if (offset + j >= firstRow.size()) {
          firstRow.add(cell);
        } else {
          firstRow.set(offset + j, cell);
        }
      }
    }
  }

  /**
   * Grows or shrinks the list to columnCount. Existing Column objects and their accumulated widths
   * are kept, and new columns are numbered from the current size.
   */
  public void adjustColumns(ArrayList columns, int columnCount) {
    if (columnCount == columns.size()) return;
    int currentColumnCount = columns.size();
    if (currentColumnCount < columnCount) {
      columns.ensureCapacity(columnCount);
      do {
        columns.add(new Column(currentColumnCount));
      }
      while (++currentColumnCount < columnCount);
    }
    // Always removes index columnCount, because each removal shifts the next one into it. Example:
    // with 5 columns and a count of 3, index 3 is removed twice.
    while (currentColumnCount-- > columnCount) {
      columns.remove(columnCount);
    }
    assert (getColumnCount() == columnCount);
  }

  public ArrayList getColumns() {
    return columns;
  }

  public void setColumns(ArrayList columns) {
    this.columns = columns;
  }

  public List getRows() {
    return rows;
  }

  public void setRows(List rows) {
    this.rows = rows;
  }

  public List getCellRowMatrix() {
    return cellRowMatrix;
  }

  public void setCellRowMatrix(List cellRowMatrix) {

    this.cellRowMatrix = cellRowMatrix;
  }

  /**
   * Returns the number of columns.
   * @return the column count
   */
  public int getColumnCount() {
    return columns.size();
  }

  /**
   * Returns the column of the given column number.
   * @param column the column number
   * @return the column
   */
  public Column getColumn(int column) {
    // Out-of-range numbers return null instead of throwing.
    if (column < 0) return null;
    return column < getColumnCount() ? (Column) columns.get(column) : null;
  }

  /**
   * Returns the number of rows.
   * @return the number of rows.
   */
  public int getRowCount() {
    return rows.size();
  }

  /**
   * Returns the row of the given row number.
   * @param rowNumber the row number
   * @return the row
   */
  public TableRowBoxView getRow(int rowNumber) {
    if (rowNumber < 0) return null;
    return (rowNumber < rows.size() ? (TableRowBoxView) rows.get(rowNumber) : null);
  }

  /**
   * Returns the last row of this matrix.
   * @return the last row
   */
  public TableRowBoxView getLastRow() {
    if (!rows.isEmpty()) {
      return (TableRowBoxView) rows.get(rows.size() - 1);
    }
    return null;
  }

  /**
   * Column information. This is *one* column.
   */


  public class Column {
    /**
     * The width of the column
     */
    private LengthProperty width = new LengthProperty();
    /**
     * The minimum wrapped width.
     */
    private int minWrappedWidth;
    /**
     * The minimum width of the column
     */
    private int minWidth;
    /**
     * The maximum width of the column
     */
    private int maxWidth;
    /**
     * The sum of the preferred width of all cells in this column.
     */
    private int preferredWidthSum;
    /**
     * The preferred width counters.
     */
    private int preferredWidthCounters;
    /**
     * The starting offset of the column.
     */
    private int xOffset;
    /**
     * The column number.
     */
    private int columnNumber;
    /**
     * The constant preferred width computed value.
     */
    private int specifiedWidth;

    /**
     * Creates a new column with the given column number.
     * @param columnNumber the column number
     */
    Column(int columnNumber) {
      this.columnNumber = columnNumber;
    }


    /**
     * @return The minimum column with
     */
    public int getMinWidth() {
      return minWidth;
    }

    public void setMinWidth(int minWidth) {
      this.minWidth = minWidth;
    }

    public int getMinWrappedWidth() {
      return minWrappedWidth;
    }

    public void setMinWrappedWidth(int minWrappedWidth) {
      this.minWrappedWidth = minWrappedWidth;
    }

    /**
     * @return Gets the maximum column with
     */
    public int getMaxWidth() {
      return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
      this.maxWidth = maxWidth;
    }

    public int getXOffset() {
      return xOffset;
    }

    public void setXOffset(int xOffset) {
      this.xOffset = xOffset;
    }

    public LengthProperty getWidth() {
      return width;
    }

    public void setWidth(LengthProperty width) {
      this.width = width;
    }

    public int getSpecifiedWidth() {
      return specifiedWidth;
    }

    public int getPreferredWidthSum() {
      return preferredWidthSum;
    }

    public void setPreferredWidthSum(int preferredWidthSum) {
      this.preferredWidthSum = preferredWidthSum;
    }

    public int getPreferredWidthCounters() {
      return preferredWidthCounters;
    }

    public void setPreferredWidthCounters(int preferredWidthCounters) {
      this.preferredWidthCounters = preferredWidthCounters;
    }

    /**
     * Resets the column.
     */
    void reset() {
      width.reset();
      specifiedWidth = minWrappedWidth = minWidth = maxWidth = preferredWidthSum = preferredWidthCounters = xOffset = 0;
    }

    /**
     * Accumulates the cell given cell for column computing.
     * @param mmwb the min max width bounds
     * @param cell the cell
     * @param containingWidth the containing width of the table
     * @param pass the current pass
     */
    void accumulateCell(int[] mmwb, TableCellBoxView cell, int containingWidth, int pass) {
      // mmwb receives the minimum wrapped, minimum and maximum widths at indexes 0, 1 and 2. The
      // collapsed width is subtracted from each.
      assert (cell.getColumnSpan() == 1); // supports only one column spanning cells.

      int contrained = cell.getWidthComputedValue().resolveAbsolute(containingWidth);

      cell.computeMinMaxWidthInternal(mmwb, containingWidth, pass);
      int collapseWidth = cell.getCollapsedWidth();
      minWrappedWidth = Math.max(minWrappedWidth, mmwb[0] - collapseWidth);
      minWidth = Math.max(minWidth, mmwb[1] - collapseWidth);
      maxWidth = Math.max(maxWidth, mmwb[2] - collapseWidth);
      // This adds the column's running maximum, not the cell's own. Example: cells with maxima 50
      // and then 30 give a sum of 100 over 2 counters.
      preferredWidthSum += maxWidth;
      preferredWidthCounters++;
      // The specified width is at least the cell's resolved width and at least minWidth. maxWidth
      // is then raised to it.
      if (specifiedWidth < contrained) {
        specifiedWidth = contrained;
      }
      if (specifiedWidth < minWidth) {
        specifiedWidth = minWidth;
      }

      if (maxWidth < specifiedWidth) {
        maxWidth = specifiedWidth;
      }
      // A non-auto cell width replaces the column width when it resolves wider in pixels, or when
      // it is a percentage and the column's width is not. The pixel value is kept at least
      // minWidth.
      if (!cell.getWidthComputedValue().isAuto() &&
          (contrained > width.pixel ||
          (cell.getWidthComputedValue().isPercentage() && !width.isPercentage()))) {
        width.set(cell.getWidthComputedValue());
        if (minWidth > contrained) {
          contrained = minWidth;
        }
        width.pixel = contrained;
      }
    }

    public int getColumnNumber() {
      return columnNumber;
    }

    public TableCellBoxView getCell(int row) {
      // Rows outside the matrix give null.
      TableRowBoxView aktRow = TableMatrix.this.getRow(row);
      return aktRow != null ? aktRow.getCell(getColumnNumber()) : null;
    }

    /**
     * Walks the rows from tableData, not the matrix rows list, so a slot may be null where no cell
     * covers it.
     */
    public List getColumnCells() {
      List list = new ArrayList(TableMatrix.this.getRowCount());
      TableRowBoxView row = tableData.getFirstRow();
      while (row != null) {
        list.add(row.getCell(getColumnNumber()));
        row = row.getNextRow();
      }
      return list;
    }

    /**
     * Returns the maximum with. In case of unspecified width
     * the maximum width is the average preferred width.
     * @return the effective maximum with
     */
    int getEffectiveMaxWidth() {
      // The average applies only to auto widths with at least one counter, which avoids dividing
      // by zero. Example: a sum of 100 over 3 counters rounds to 33.
      return width.isAuto() && preferredWidthCounters > 0 ? Math.round((float) preferredWidthSum / preferredWidthCounters) : maxWidth;
    }

    /**
     * Returns the width with the given id.
     * @param id the id for the with
     * @return the width
     */
    int getWidthByKind(int id) {
      int width = 0;
      // Ids other than 1, 2 and 4 yield 0.
      switch (id) {
      case 1:
        width = minWrappedWidth;
        break;
      case 2:
        width = minWidth;
        break;
      case 4:
        width = maxWidth;
        break;
      }
      return width;
    }
  }
}
