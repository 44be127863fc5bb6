package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Splits table cells into a number of columns and rows, keeping the table rectangular. A cell
 * spanning enough columns (rows) divides its span among the parts; otherwise the table gets the
 * missing columns (rows) and the other cells at that place span over them. The first part keeps
 * the content, the other parts are empty.
 */
public class TableCellSplit extends EditOperation {

  private BoundaryContainer[] blocks;
  private int columnSplitCount = 1;
  private int rowSplitCount = 1;

  public TableCellSplit() {
    this(null);
  }

  public TableCellSplit(XMLEditorKit editorKit) {
    super(editorKit, "Table Cell Split");
  }

  /**
   * Sets the ranges that select the cells to split.
   */
  public void setBlocks(BoundaryContainer[] blocks) {
    this.blocks = blocks;
  }

  public BoundaryContainer[] getBlocks() {
    return blocks;
  }

  public void setColumnSplitCount(int columnSplitCount) {
    this.columnSplitCount = columnSplitCount;
  }

  public int getColumnSplitCount() {
    return columnSplitCount;
  }

  public void setRowSplitCount(int rowSplitCount) {
    this.rowSplitCount = rowSplitCount;
  }

  public int getRowSplitCount() {
    return rowSplitCount;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || blocks == null || (columnSplitCount <= 1 && rowSplitCount <= 1)) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    for (int i = 0; i < blocks.length; i++) {
      Node cell = (blocks[i] != null) ? RangeToolkit.getSingleNodeFragmentNode(blocks[i]) : null;
      if (cell != null && tableToolkit.isTableCell(cell)
          && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(tableToolkit.getTableForCell(cell), true, RestrictionSet.NO_INSERTION))) {
        List parts = splitColumns(editorKit, tableToolkit, cell);
        splitRows(editorKit, tableToolkit, parts);
      }
    }
  }

  /**
   * Splits the cell into the column parts and returns them, the cell first.
   */
  private List splitColumns(XMLEditorKit editorKit, TableToolkit tableToolkit, Node cell) {
    List parts = new ArrayList();
    parts.add(cell);
    int n = columnSplitCount;
    if (n <= 1) {
      return parts;
    }
    Node table = tableToolkit.getTableForCell(cell);
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    Cell origin = matrix.getCell(cell);
    int columnSpan = TableCellOperations.getColumnSpan(tableToolkit, cell);
    int rowSpan = TableCellOperations.getRowSpan(tableToolkit, cell);
    if (columnSpan < n) {
      // The other rows get the missing columns through the cells at the cell's right edge.
      int extra = n - columnSpan;
      int last = origin.getColIndex() + columnSpan - 1;
      Set widened = new LinkedHashSet();
      for (int r = 0; r < matrix.getRowCount(); r++) {
        if (r >= origin.getRowIndex() && r < origin.getRowIndex() + rowSpan) {
          continue;
        }
        Cell slot = matrix.getCellAt(r, last);
        if (slot != null && widened.add(slot.getCellNode())) {
          Node other = slot.getCellNode();
          tableToolkit.setColumnSpan(other, TableCellOperations.getColumnSpan(tableToolkit, other) + extra);
        }
      }
      columnSpan = n;
    }
    int[] sizes = divide(columnSpan, n);
    tableToolkit.setColumnSpan(cell, sizes[0]);
    Node row = cell.getParentNode();
    for (int i = 1; i < n; i++) {
      Node copy = tableToolkit.cloneCell(cell, false);
      tableToolkit.setColumnSpan(copy, sizes[i]);
      tableToolkit.setRowSpan(copy, rowSpan);
      Node previous = (Node) parts.get(parts.size() - 1);
      TableCellOperations.insert(editorKit, getBoundaryContainerList(), copy, new BoundaryPoint(row, DOMToolkit.indexOf(previous) + 1));
      parts.add(copy);
    }
    return parts;
  }

  /**
   * Splits each of the cells, which share their rows, into the row parts.
   */
  private void splitRows(XMLEditorKit editorKit, TableToolkit tableToolkit, List parts) {
    int m = rowSplitCount;
    if (m <= 1) {
      return;
    }
    Node first = (Node) parts.get(0);
    Node table = tableToolkit.getTableForCell(first);
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    Cell origin = matrix.getCell(first);
    int rowSpan = TableCellOperations.getRowSpan(tableToolkit, first);
    int top = origin.getRowIndex();
    if (rowSpan < m) {
      // The table gets the missing rows below the cells' last row; the other cells in that row
      // span over them.
      int extra = m - rowSpan;
      int last = top + rowSpan - 1;
      Node lastRow = (Node) matrix.getRows().get(last);
      Set grown = new LinkedHashSet();
      Cell[] slots = matrix.getRowCells(last);
      for (int c = 0; c < slots.length; c++) {
        if (slots[c] != null && !parts.contains(slots[c].getCellNode()) && grown.add(slots[c].getCellNode())) {
          Node other = slots[c].getCellNode();
          tableToolkit.setRowSpan(other, TableCellOperations.getRowSpan(tableToolkit, other) + extra);
        }
      }
      for (int i = 0; i < extra; i++) {
        Node newRow = lastRow.cloneNode(false);
        editorKit.applyCloneRules(newRow);
        TableCellOperations.insert(editorKit, getBoundaryContainerList(), newRow,
            new BoundaryPoint(lastRow.getParentNode(), DOMToolkit.indexOf(lastRow) + 1 + i));
      }
      rowSpan = m;
    }
    int[] sizes = divide(rowSpan, m);
    for (int p = 0; p < parts.size(); p++) {
      Node part = (Node) parts.get(p);
      tableToolkit.setRowSpan(part, sizes[0]);
    }
    int rowIndex = top;
    for (int j = 1; j < m; j++) {
      rowIndex += sizes[j - 1];
      for (int p = 0; p < parts.size(); p++) {
        Node part = (Node) parts.get(p);
        TableMatrix current = new TableMatrix(tableToolkit, table);
        Cell partOrigin = current.getCell(part);
        Node targetRow = (Node) current.getRows().get(rowIndex);
        Node copy = tableToolkit.cloneCell(part, false);
        tableToolkit.setRowSpan(copy, sizes[j]);
        tableToolkit.setColumnSpan(copy, TableCellOperations.getColumnSpan(tableToolkit, part));
        TableCellOperations.insertCellAtColumn(editorKit, getBoundaryContainerList(), current, targetRow, rowIndex,
            partOrigin.getColIndex(), copy);
      }
    }
  }

  /**
   * Divides a span into the given number of parts, the larger parts first.
   */
  static int[] divide(int span, int parts) {
    int[] sizes = new int[parts];
    for (int i = 0; i < parts; i++) {
      sizes[i] = span / parts + (i < span % parts ? 1 : 0);
    }
    return sizes;
  }
}
