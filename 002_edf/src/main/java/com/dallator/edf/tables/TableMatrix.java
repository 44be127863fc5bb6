package com.dallator.edf.tables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * The grid of a table: every row of the table, in document order across the row groups, laid out
 * into slots by the column and row spans of its cells, as a browser lays out an HTML table. A
 * cell that spans several columns or rows fills several slots; each slot is a {@link Cell} with
 * the slot's own row and column index, and all slots of one cell node are equal.
 * <p>
 * A matrix built up to a row index holds only the rows up to and including that row; the row
 * spans from above are then still complete for that row.
 */
public class TableMatrix {

  private final TableToolkit tableToolkit;
  private final Node table;
  private final List rows = new ArrayList();
  private Cell[][] grid;
  private int columnCount;
  /**
   * The first slot of each cell node in row-major order: its top left slot.
   */
  private final Map<Node, Cell> origins = new HashMap<Node, Cell>();

  /**
   * Builds the matrix of all rows of the table.
   */
  public TableMatrix(TableToolkit tableToolkit, Node table) {
    this(tableToolkit, table, Integer.MAX_VALUE);
  }

  /**
   * Builds the matrix of the rows of the table up to and including the given row index.
   */
  public TableMatrix(TableToolkit tableToolkit, Node table, int lastRowIndex) {
    this.tableToolkit = tableToolkit;
    this.table = table;
    build(lastRowIndex);
  }

  private void build(int lastRowIndex) {
    for (Node row = tableToolkit.getFirstRow(table); row != null && rows.size() <= lastRowIndex; row = tableToolkit.getNextRow(row)) {
      rows.add(row);
    }
    int rowCount = rows.size();
    List<List<Cell>> slots = new ArrayList<List<Cell>>(rowCount);
    for (int r = 0; r < rowCount; r++) {
      slots.add(new ArrayList<Cell>());
    }
    for (int r = 0; r < rowCount; r++) {
      Node row = (Node) rows.get(r);
      List<Cell> rowSlots = slots.get(r);
      int c = 0;
      for (Node cell = tableToolkit.getFirstCell(row); cell != null; cell = tableToolkit.getNextCell(cell)) {
        // Skip the slots taken by cells spanning down from rows above.
        while (c < rowSlots.size() && rowSlots.get(c) != null) {
          c++;
        }
        int columnSpan = readSpan(cell, true);
        // A row span reaching past the last row is cut at the last row.
        int rowSpan = Math.min(readSpan(cell, false), rowCount - r);
        for (int i = 0; i < rowSpan; i++) {
          List<Cell> target = slots.get(r + i);
          Node slotRow = (Node) rows.get(r + i);
          for (int j = 0; j < columnSpan; j++) {
            while (target.size() <= c + j) {
              target.add(null);
            }
            if (target.get(c + j) == null) {
              Cell slot = new Cell(this, cell, slotRow, r + i, c + j);
              target.set(c + j, slot);
              if (!origins.containsKey(cell)) {
                origins.put(cell, slot);
              }
            }
          }
        }
        c += columnSpan;
      }
    }
    grid = new Cell[rowCount][];
    columnCount = 0;
    for (int r = 0; r < rowCount; r++) {
      grid[r] = slots.get(r).toArray(new Cell[0]);
      columnCount = Math.max(columnCount, grid[r].length);
    }
  }

  /**
   * Reads the column or row span attribute of a cell; a missing or unreadable value counts as 1.
   */
  private int readSpan(Node cell, boolean column) {
    try {
      int span = column ? tableToolkit.getColumnSpanByAttr(cell) : tableToolkit.getRowSpanByAttr(cell);
      return Math.max(1, span);
    } catch (NumberFormatException exc) {
      return 1;
    }
  }

  public TableToolkit getTableToolkit() {
    return tableToolkit;
  }

  public Node getTable() {
    return table;
  }

  /**
   * Returns the row nodes of the matrix in table order.
   */
  public List getRows() {
    return rows;
  }

  public int getRowCount() {
    return grid.length;
  }

  /**
   * Returns the number of columns of the widest row.
   */
  public int getColumnCount() {
    return columnCount;
  }

  public int getLastColumnIndex() {
    return columnCount - 1;
  }

  /**
   * Returns the slots by row and column. Rows are as long as their last taken slot; a slot that
   * no cell covers is null.
   */
  public Cell[][] getCellGrid() {
    return grid;
  }

  /**
   * Returns the slots by row and column, as {@link #getCellGrid()}.
   */
  public Cell[][] getCellMatrix() {
    return grid;
  }

  /**
   * Returns the slot at the given row and column, or null outside the grid.
   */
  public Cell getCellAt(int rowIndex, int columnIndex) {
    if (rowIndex < 0 || rowIndex >= grid.length || columnIndex < 0 || columnIndex >= grid[rowIndex].length) {
      return null;
    }
    return grid[rowIndex][columnIndex];
  }

  /**
   * Returns the top left slot of a cell node, or null if the cell is not in the matrix.
   */
  public Cell getCell(Node cellNode) {
    return origins.get(cellNode);
  }

  /**
   * Returns the top left slot of a cell node, or null if the cell is not in the matrix.
   */
  public Cell findCell(Node cellNode) {
    return getCell(cellNode);
  }

  /**
   * Returns the cell nodes of the matrix.
   */
  public Collection getCellNodes() {
    return origins.keySet();
  }

  /**
   * Returns the row index of the top left slot of a cell node, or -1.
   */
  public int getRowIndex(Node cellNode) {
    Cell cell = getCell(cellNode);
    return (cell != null) ? cell.getRowIndex() : -1;
  }

  /**
   * Returns the column index of the top left slot of a cell node, or -1.
   */
  public int getColumnIndex(Node cellNode) {
    Cell cell = getCell(cellNode);
    return (cell != null) ? cell.getColIndex() : -1;
  }

  /**
   * Returns the slots of a row, or an empty array for a row outside the matrix.
   */
  public Cell[] getRowCells(int rowIndex) {
    if (rowIndex < 0 || rowIndex >= grid.length) {
      return new Cell[0];
    }
    return grid[rowIndex];
  }

  /**
   * Returns the slots of a row, as {@link #getRowCells(int)}.
   */
  public Cell[] getCellArrayOfRow(int rowIndex) {
    return getRowCells(rowIndex);
  }

  /**
   * Returns the slots of a column, one per row; rows that do not reach the column give null.
   */
  public Cell[] getColumnCells(int columnIndex) {
    Cell[] cells = new Cell[grid.length];
    for (int r = 0; r < grid.length; r++) {
      cells[r] = getCellAt(r, columnIndex);
    }
    return cells;
  }

  /**
   * Returns the cell node of each slot of a row; a cell spanning several columns appears once
   * per column, a cell spanning down from above appears too.
   */
  public List getCellsOfRow(int rowIndex) {
    Cell[] cells = getRowCells(rowIndex);
    List result = new ArrayList(cells.length);
    for (int i = 0; i < cells.length; i++) {
      result.add(cells[i] != null ? cells[i].getCellNode() : null);
    }
    return result;
  }

  /**
   * Returns the cell node of each slot of a column, one per row; null where no cell reaches.
   */
  public List getCellsOfColumn(int columnIndex) {
    return getCellNodes(getColumnCells(columnIndex));
  }

  private static List getCellNodes(Cell[] cells) {
    List result = new ArrayList(cells.length);
    for (int i = 0; i < cells.length; i++) {
      result.add(cells[i] != null ? cells[i].getCellNode() : null);
    }
    return result;
  }

  /**
   * Returns the top left slots of the distinct cells that cover a row.
   */
  public Set getCellSetOfRow(int rowIndex) {
    return getOriginSet(getRowCells(rowIndex));
  }

  /**
   * Returns the top left slots of the distinct cells that cover a column.
   */
  public Set getCellSetOfColumn(int columnIndex) {
    return getOriginSet(getColumnCells(columnIndex));
  }

  private Set getOriginSet(Cell[] cells) {
    Set result = new LinkedHashSet();
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] != null) {
        result.add(getCell(cells[i].getCellNode()));
      }
    }
    return result;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    for (int r = 0; r < grid.length; r++) {
      buffer.append(Arrays.toString(grid[r])).append('\n');
    }
    return buffer.toString();
  }
}
