package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Inserts table rows (a row, or a fragment of rows) before or after a row, keeping the table
 * rectangular.
 * <p>
 * A cell that spans rows across the insertion point is either split there (split row spanning
 * cells), so its upper part ends above the new rows and a copy continues below them, or it grows
 * over the new rows, which then leave its columns free. The cells of the new rows are fitted to
 * the table's columns: a cell takes the next free column, spans are cut where they would leave
 * the table or the new rows, missing cells are added as empty copies and surplus cells dropped.
 */
public class TableRowInsertion extends AbstractInsertion {

  private Node row;
  private boolean after;
  private boolean splitRowSpanningCells = true;
  private BoundaryContainer nodeRange;
  private InsertionCaretUpdate caretUpdate;
  private ChildInsertion childInsertion;

  private TableToolkit tableToolkit;

  public TableRowInsertion() {
    this(null);
  }

  public TableRowInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Table Row Insertion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childInsertion != null) {
      childInsertion.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the row before or after which the rows are inserted; it takes precedence over a
   * boundary point position.
   */
  public void setPosition(Node row, boolean after) {
    this.row = row;
    this.after = after;
  }

  public void setPosition(BoundaryPoint position) {
    this.row = null;
    super.setPosition(position);
  }

  public void setSplitRowSpanningCells(boolean splitRowSpanningCells) {
    this.splitRowSpanningCells = splitRowSpanningCells;
  }

  public boolean getSplitRowSpanningCells() {
    return splitRowSpanningCells;
  }

  public void setCaretUpdate(int caretUpdate) {
    if (this.caretUpdate == null) {
      this.caretUpdate = new InsertionCaretUpdate();
    }
    this.caretUpdate.setCaretUpdate(caretUpdate);
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    if (caretUpdate == null) {
      caretUpdate = new InsertionCaretUpdate();
    }
    return caretUpdate;
  }

  /**
   * Returns the range of the inserted rows.
   */
  public BoundaryContainer getNodeRange() {
    return nodeRange != null ? new BoundaryContainer(nodeRange) : null;
  }

  /**
   * Returns the range of the inserted rows.
   */
  public BoundaryContainer getInsertionRange() {
    return getNodeRange();
  }

  public void performEditOperation() {
    nodeRange = null;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return;
    }
    tableToolkit = editorKit.getTableToolkit();
    try {
      Node refRow = row;
      boolean insertAfter = after;
      if (refRow == null && getPosition() != null) {
        BoundaryPoint position = getPosition();
        refRow = tableToolkit.getRow(position, TableToolkit.DEPTH_DOCUMENT_ROOT);
        Block block = editorKit.getBlockToolkit().determineBlock(position);
        // At the very start of the first block of a cell the rows go in before its row.
        insertAfter = !(block != null && position.equals(block.getStartBoundaryPoint())
            && tableToolkit.getCell(position, TableToolkit.DEPTH_DOCUMENT_ROOT) != null
            && block.equals(tableToolkit.getFirstBlockOfCell(tableToolkit.getCell(position, TableToolkit.DEPTH_DOCUMENT_ROOT))));
      }
      List newRows = collectRows(getNode());
      if (refRow == null || newRows.isEmpty() || refRow.getParentNode() == null) {
        return;
      }
      Node table = tableToolkit.getTableForRow(refRow);
      if (table == null || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(refRow.getParentNode(), true, RestrictionSet.NO_INSERTION))) {
        return;
      }
      TableMatrix matrix = new TableMatrix(tableToolkit, table);
      int boundary = matrix.getRows().indexOf(refRow) + (insertAfter ? 1 : 0);
      int width = Math.max(1, matrix.getColumnCount());
      boolean[][] blocked = new boolean[newRows.size()][width];

      // Cells crossing the insertion point.
      Set crossing = crossingCells(matrix, boundary);
      for (Iterator i = crossing.iterator(); i.hasNext();) {
        Cell cell = (Cell) i.next();
        Node node = cell.getCellNode();
        int rowSpan = TableCellOperations.getRowSpan(tableToolkit, node);
        int columnSpan = TableCellOperations.getColumnSpan(tableToolkit, node);
        if (splitRowSpanningCells) {
          splitAt(matrix, cell, boundary);
        } else {
          tableToolkit.setRowSpan(node, rowSpan + newRows.size());
          for (int r = 0; r < newRows.size(); r++) {
            for (int c = cell.getColIndex(); c < Math.min(width, cell.getColIndex() + columnSpan); c++) {
              blocked[r][c] = true;
            }
          }
        }
      }

      Node template = tableToolkit.getFirstCell(refRow);
      for (int r = 0; r < newRows.size(); r++) {
        fitRow((Node) newRows.get(r), r, newRows.size(), blocked, template);
      }

      // Insert the rows next to the reference row.
      Document document = DOMToolkit.getOwnerDocument(refRow);
      DocumentFragment fragment = document.createDocumentFragment();
      for (int r = 0; r < newRows.size(); r++) {
        fragment.appendChild((Node) newRows.get(r));
      }
      Node parent = refRow.getParentNode();
      int offset = DOMToolkit.indexOf(refRow) + (insertAfter ? 1 : 0);
      if (childInsertion == null) {
        childInsertion = new ChildInsertion(editorKit);
      }
      childInsertion.setIgnoreReadOnly(true);
      childInsertion.setBoundaryContainerList(getBoundaryContainerList());
      childInsertion.setUpdateList(getUpdateList());
      childInsertion.setPosition(new BoundaryPoint(parent, offset));
      childInsertion.setNode(fragment);
      childInsertion.performEditOperation();
      Node first = (Node) newRows.get(0);
      Node last = (Node) newRows.get(newRows.size() - 1);
      if (first.getParentNode() != null) {
        nodeRange = new BoundaryContainer();
        nodeRange.setStartBefore(first);
        nodeRange.setEndAfter(last);
      }
    } finally {
      tableToolkit = null;
    }
  }

  /**
   * Returns the rows of the node: the node itself, or the row children of a fragment.
   */
  private List collectRows(Node node) {
    List rows = new ArrayList();
    if (node == null) {
      return rows;
    }
    if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          rows.add(child);
        }
      }
    } else if (node.getNodeType() == Node.ELEMENT_NODE) {
      rows.add(node);
    }
    return rows;
  }

  /**
   * Returns the top left slots of the cells that start above the boundary row and reach into or
   * below it.
   */
  static Set crossingCells(TableMatrix matrix, int boundary) {
    Set result = new java.util.LinkedHashSet();
    if (boundary <= 0 || boundary >= matrix.getRowCount()) {
      return result;
    }
    Cell[] cells = matrix.getRowCells(boundary);
    for (int c = 0; c < cells.length; c++) {
      if (cells[c] != null) {
        Cell origin = matrix.getCell(cells[c].getCellNode());
        if (origin != null && origin.getRowIndex() < boundary) {
          result.add(origin);
        }
      }
    }
    return result;
  }

  /**
   * Splits a row spanning cell at the boundary row: it ends above it, and an empty copy with the
   * rest of the span starts in the boundary row.
   */
  private void splitAt(TableMatrix matrix, Cell cell, int boundary) {
    Node node = cell.getCellNode();
    int rowSpan = TableCellOperations.getRowSpan(tableToolkit, node);
    tableToolkit.setRowSpan(node, boundary - cell.getRowIndex());
    Node copy = tableToolkit.cloneCell(node, false);
    tableToolkit.setRowSpan(copy, cell.getRowIndex() + rowSpan - boundary);
    Node boundaryRow = (Node) matrix.getRows().get(boundary);
    TableCellOperations.insertCellAtColumn(getEditorKit(), getBoundaryContainerList(), matrix, boundaryRow, boundary, cell.getColIndex(), copy);
  }

  /**
   * Lays the cells of a new row into its free columns, adding empty cells where cells are
   * missing and dropping cells that do not fit.
   */
  private void fitRow(Node newRow, int index, int rowCount, boolean[][] blocked, Node template) {
    int width = blocked[index].length;
    List cells = new ArrayList();
    for (Node child = newRow.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        cells.add(child);
      }
    }
    int next = 0;
    List placed = new ArrayList();
    int c = 0;
    while (c < width) {
      if (blocked[index][c]) {
        c++;
        continue;
      }
      Node cell;
      if (next < cells.size()) {
        cell = (Node) cells.get(next++);
      } else {
        cell = (template != null) ? tableToolkit.cloneCell(template, false) : null;
        if (cell == null) {
          break;
        }
        tableToolkit.setColumnSpan(cell, 1);
        tableToolkit.setRowSpan(cell, 1);
      }
      int free = 0;
      while (c + free < width && !blocked[index][c + free]) {
        free++;
      }
      int columnSpan = Math.min(TableCellOperations.getColumnSpan(tableToolkit, cell), free);
      int rowSpan = Math.min(TableCellOperations.getRowSpan(tableToolkit, cell), rowCount - index);
      tableToolkit.setColumnSpan(cell, columnSpan);
      tableToolkit.setRowSpan(cell, rowSpan);
      for (int r = index; r < index + rowSpan; r++) {
        for (int k = c; k < c + columnSpan; k++) {
          blocked[r][k] = true;
        }
      }
      placed.add(cell);
      c += columnSpan;
    }
    // Rebuild the row with the placed cells only.
    for (int i = 0; i < cells.size(); i++) {
      Node cell = (Node) cells.get(i);
      if (cell.getParentNode() == newRow) {
        newRow.removeChild(cell);
      }
    }
    for (int i = 0; i < placed.size(); i++) {
      newRow.appendChild((Node) placed.get(i));
    }
  }
}
