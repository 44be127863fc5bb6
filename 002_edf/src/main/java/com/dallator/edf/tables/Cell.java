/*
 * Models one grid slot of a TableMatrix, holding the table cell node that covers it together with
 * its row node and its row and column indices. A node that spans several rows or columns fills
 * several slots, and each slot has its own Cell that shares the same cellNode. The navigation
 * methods read whole rows or columns from the matrix and walk the slot indices. When a skip flag
 * is set, they pass over slots that belong to this cell's own node. The edge tests compare this
 * slot's node with the node in the neighbouring slot.
 */
package com.dallator.edf.tables;

import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class Cell {

  private final TableMatrix table;
  private final Node cellNode;
  private final Node row;
  private int rowIndex;
  private final int colIndex;

  /**
   * Looks up the row through the table's toolkit and takes rowIndex as that row's position in
   * table.getRows(), so the row must already be known to the matrix.
   */
  Cell(TableMatrix table, Node cellNode, int colIndex) {
    this.table = table;
    this.cellNode = cellNode;
    this.row = this.table.getTableToolkit().getRowForCell(cellNode);
    this.rowIndex = this.table.getRows().indexOf(row);
    this.colIndex = colIndex;
  }

  /**
   * Takes row and index as given with no lookup, so the caller must keep them consistent with the
   * matrix.
   */
  Cell(TableMatrix table, Node cellNode, Node row, int rowIndex, int colIndex) {
    this.table = table;
    this.cellNode = cellNode;
    this.row = row;
    this.rowIndex = rowIndex;
    this.colIndex = colIndex;
  }

  public TableMatrix getTableMatrix() {
    return this.table;
  }

  public Node getCellNode() {
    return this.cellNode;
  }

  public Node getRow() {
    return this.row;
  }

  public int getRowIndex() {
    return this.rowIndex;
  }

  /**
   * The only change made after construction; it moves the slot up by n rows, and nothing here
   * checks that the result stays valid.
   */
  public void decreaseRowIndex(int n) {
    this.rowIndex -= n;
  }

  public int getColIndex() {
    return this.colIndex;
  }

  boolean isInMatrix() {
    // Goes by node identity in the matrix's cell nodes, so any slot of a node that is still
    // present counts as in the matrix.
    return table.getCellNodes().contains(cellNode);
  }

  public Cell getNextCellInRow(boolean nextNotEmpty) {
    Cell[] cells = table.getRowCells(getRowIndex());
    int idx = getColIndex() + 1;
    if (idx >= cells.length) {
      return null;
    }
    Cell nextCell = cells[idx];
    if (nextNotEmpty) {
      // Only slots covered by this cell's own node are skipped; for row slots [A, B, B, C], asking
      // from column 1 (B) gives column 2 without skipping and column 3 (C) with it.
      while (cellNode.equals(nextCell.getCellNode())) {
        idx++;
        // Running past the last slot while still inside this cell's span means no other node
        // follows, so null is returned.
        if (idx == cells.length) {
          return null;
        }
        nextCell = cells[idx];
      }
    }
    return nextCell;
  }

  public Cell getNextCellInColumn(boolean nextNotEmpty) {
    Cell[] cells = table.getColumnCells(getColIndex());
    int idx = getRowIndex() + 1;
    if (idx >= cells.length) {
      return null;
    }
    Cell nextCell = cells[idx];
    if (nextNotEmpty) {
      while (cellNode.equals(nextCell.getCellNode())) {
        idx++;
        if (idx == cells.length) {
          return null;
        }
        nextCell = cells[idx];
      }
    }
    return nextCell;
  }

  public Cell getPreviousCellInRow(boolean previousNotEmpty) {
    Cell[] cells = table.getRowCells(getRowIndex());
    // The first column has no predecessor, so null is returned before the array is read.
    int idx = getColIndex() - 1;
    if (idx < 0) {
      return null;
    }
    Cell previousCell = cells[idx];
    if (previousNotEmpty) {
      while (cellNode.equals(previousCell.getCellNode())) {
        idx--;
        if (idx == -1) {
          return null;
        }
        previousCell = cells[idx];
      }
    }
    return previousCell;
  }

  public Cell getPreviousCellInColumn(boolean previousNotEmpty) {
    Cell[] cells = table.getColumnCells(getColIndex());
    int idx = getRowIndex() - 1;
    if (idx < 0) {
      return null;
    }
    Cell previousCell = cells[idx];
    if (previousNotEmpty) {
      while (cellNode.equals(previousCell.getCellNode())) {
        idx--;
        if (idx == -1) {
          return null;
        }
        previousCell = cells[idx];
      }
    }
    return previousCell;
  }

  public Cell getSiblingCellInColumn(boolean siblingNotEmpty, boolean previous) {
    if (previous) {
      return getPreviousCellInColumn(siblingNotEmpty);
    }
    return getNextCellInColumn(siblingNotEmpty);
  }

  public Cell getSiblingCellInRow(boolean siblingNotEmpty, boolean previous) {
    if (previous) {
      return getPreviousCellInRow(siblingNotEmpty);
    }
    return getNextCellInRow(siblingNotEmpty);
  }

  public Cell getNextCell() {
    Cell nextCell = getNextCellInRow(false);
    if (nextCell != null) {
      return nextCell;
    }
    // At the end of a row this falls through to column 0 of the next row; what comes back past the
    // last row depends on getCellAt.
    return table.getCellAt(getRowIndex() + 1, 0);
  }

  public Cell getPreviousCell() {
    Cell previousCell = getPreviousCellInRow(false);
    if (previousCell != null) {
      return previousCell;
    }
    // Wraps back to the last column of the previous row.
    return table.getCellAt(getRowIndex() - 1, table.getLastColumnIndex());
  }

  /**
   * True when the slot is on both the top and left edge of its node's span; a slot in the middle of a
   * 2x2 span's bottom-right is not an origin.
   */
  public boolean isOrigin() {
    return isLeftEdge() && isTopEdge();
  }

  boolean isTopEdge() {
    // A slot is on the top edge when no slot lies above it or the slot above holds a different
    // node.
    Cell previousCell = table.getCellAt(rowIndex - 1, colIndex);
    return previousCell == null || !previousCell.getCellNode().equals(cellNode);
  }

  boolean isLeftEdge() {
    Cell previousCell = table.getCellAt(rowIndex, colIndex - 1);
    return previousCell == null || !previousCell.getCellNode().equals(cellNode);
  }

  public String toString() {
    return DOMToolkit.getTextContent(cellNode) + " [c" + colIndex + ", r" + rowIndex + "]";
  }

  public boolean equals(Object obj) {
    // Equality and the hash both use only the node, so all slots of one spanning node are equal
    // and collapse to one entry in hash-based collections.
    return (obj instanceof Cell) && cellNode.equals(((Cell)obj).cellNode);
  }

  public int hashCode() {
    return cellNode.hashCode();
  }

}
