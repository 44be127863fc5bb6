/*
 * Inserts table cells or table rows at a position. If the position lies in a table cell, the node
 * is classified as one cell, a list of cells, or a list of rows. One cell replaces the target
 * cell's contents. A list of cells overwrites the cells to the right along the target's row, and a
 * list of rows repeats this down the column, adding rows when the table runs out. If the position
 * is outside any table, loose cells are wrapped in a new table and row and inserted as a block,
 * and rows go to TableRowInsertion. The sub-operations are created lazily, kept between runs, and
 * given the current boundary container list each time they are prepared.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Operation for inserting table cells.
 */
public class TableCellInsertion extends AbstractInsertion {

  /**
   * Cell overflow termination mode.
   * 
   * @see #getInsertColumns()
   * @see #setInsertColumns(int)
   */
  public static final int CELL_OVERFLOW_STOP_INSERTION = 0;

  /**
   * Cell overflow column-insert mode.
   * 
   * @see #getInsertColumns()
   * @see #setInsertColumns(int)
   */
  public static final int CELL_OVERFLOW_ADD_COLUMNS = 1;

  /**
   * Starts at 0, which is CELL_OVERFLOW_STOP_INSERTION.
   */
  private int insertColumns = 0x0000;

  private BoundaryContainer nodeRange;
  private BoundaryContainer insertionRange;
  private XMLEditorKit editorKit;
  private TableToolkit tableToolkit;
  private ChildInsertion childInsertion;
  private ChildDeletion childDeletion;
  private TableColumnInsertion tableColumnInsertion;
  private TableRowInsertion tableRowInsertion;
  private BlockInsertion blockInsertion;

  /**
   * Create a <code>TableCellInsertion</code>.
   */
  public TableCellInsertion() {
    this(null);
  }

  /**
   * Create a <code>TableCellInsertion</code> with the specified
   * <code>XMLEditorKit</code>.
   * 
   * @param editorKit
   *          the current <code>XMLEditorKit</code>
   */
  public TableCellInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Table Cell Insertion");
  }

  /**
   * Define the behaviour of the insertion operation in situations where cell content
   * would overflow into non-existing table columns.
   * 
   * @param insertColumns
   *          one of the cell overflow modes
   * 
   * @see #CELL_OVERFLOW_STOP_INSERTION
   * @see #CELL_OVERFLOW_ADD_COLUMNS
   * @see #getInsertColumns()
   */
  public void setInsertColumns(int insertColumns) {
    this.insertColumns = insertColumns;
  }

  /**
   * Get the current behaviour in case cell content would overflow non-existing
   * columns.
   * 
   * @return the current behaviour of the insertion operation
   * @see #setInsertColumns(int)
   */
  public int getInsertColumns() {
    return insertColumns;
  }

  // Inherited from AbstractInsertion:

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childInsertion != null) {
      childInsertion.setEditorKit(editorKit);
    }
    if (childDeletion != null) {
      childDeletion.setEditorKit(editorKit);
    }
    if (tableColumnInsertion != null) {
      tableColumnInsertion.setEditorKit(editorKit);
    }
    if (tableRowInsertion != null) {
      tableRowInsertion.setEditorKit(editorKit);
    }
    if (blockInsertion != null) {
      blockInsertion.setEditorKit(editorKit);
    }
  }

  public BoundaryContainer getNodeRange() {
    if (nodeRange != null) {
      return (BoundaryContainer) nodeRange.cloneRange();
    }
    return null;
  }

  public BoundaryContainer getInsertionRange() {
    if (insertionRange != null) {
      return (BoundaryContainer) insertionRange.cloneRange();
    }
    return null;
  }

  /**
   * Perform the edit operation according to the current properties.
   */
  public void performEditOperation() {
    // Cleared first, so a run that inserts nothing reports no ranges left over from an earlier
    // run.
    resetRanges();
    try {
      editorKit = getEditorKit();
      tableToolkit = editorKit.getTableToolkit();

      BoundaryPoint pos = getPosition();
      Node node = getNode();
      if (pos != null && node != null) {
        Block block = getEditorKit().getBlockToolkit().determineBlock(pos);
        Node cell = block.getTableCell();
        if (cell != null) {
          // Insert into cell
          insertIntoCell(cell, node);
        } else {
          // Not within a table cell
          insertAtBlock(block, pos, node);
        }
      }
    } finally {
      // The kit and the toolkit are dropped even when an insertion throws.
      releaseResources();
    }
  }

  private void insertIntoCell(Node cell, Node node) {
    // A node that fits none of the categories leads to no insertion.
    InsertionData idata = classifyInsertion(node);
    // Exactly one field of InsertionData is set, and it is tested in the order cell, cell list,
    // row list.
    if (idata != null) {
      if (idata.cell != null) {
        // Replace whole node content if node is a single table cell
        replaceCellContents(cell, idata.cell);
      } else if (idata.cellList != null) {
        // Insert additional cell nodes (paste)
        insertCellsAcrossColumns(
          new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cell)), cell, idata.cellList);
      } else if (idata.rowList != null) {
        // Insert additional cell nodes (paste)
        insertCellRows(
          new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cell)), cell, idata.rowList);
      }
    }
  }

  private InsertionData classifyInsertion(Node node) {
    Node nd;
    InsertionData idata;
    switch (node.getNodeType()) {
    case Node.ELEMENT_NODE:
      // Element case: a cell element stands for itself, and a row element is turned into its list
      // of cells; a row with no cells, or any other element, yields null.
      if (tableToolkit.hasTableCellName(node)) {
        idata = new InsertionData();
        idata.cell = node;
        return idata;
      } else if (tableToolkit.hasTableRowName(node)) {
        ArrayList cellList = collectCells(node);
        if (cellList != null) {
          idata = new InsertionData();
          idata.cellList = cellList;
          return idata;
        }
      }
      break;
    case Node.DOCUMENT_FRAGMENT_NODE:
      boolean isRowList = false;
      ArrayList cellList = null;
      ArrayList rowList = null;
      nd = node.getFirstChild();
      // Collects direct cell children and, for each row child, that row's own cell list; rows
      // without cells are dropped.
      while (nd != null) {
        if (tableToolkit.hasTableCellName(nd)) {
          if (cellList == null) {
            cellList = new ArrayList();
          }
          cellList.add(nd);
        } else if (tableToolkit.hasTableRowName(nd)) {
          ArrayList cells = collectCells(nd);
          if (cells != null) {
            isRowList = true;
            if (rowList == null) {
              rowList = new ArrayList();
            }
            rowList.add(cells);
          }
        }
        nd = nd.getNextSibling();
      }
      // Once any row with cells is found, the result is a row list, and loose cell children of the
      // fragment are ignored.
      if (isRowList) {
        idata = new InsertionData();
        if (rowList.size() > 0) {
          idata.rowList = rowList;
        } else {
          idata.cellList = (ArrayList) rowList.get(0);
        }
        return idata;
      } else if (cellList != null) {
        idata = new InsertionData();
        if (cellList.size() > 0) {
          idata.cellList = cellList;
        } else {
          idata.cell = (Node) cellList.get(0);
        }
        return idata;
      }
      break;
    }
    // Node types other than elements and fragments give null.
    return null;
  }

  private ArrayList collectCells(Node row) {
    if (row != null) {
      Node cell;
      ArrayList cellList = null;
      cell = row.getFirstChild();
      while (cell != null) {
        // Only children accepted by isTableCell are collected, and the result is null, not empty,
        // when none match.
        if (tableToolkit.isTableCell(cell)) {
          if (cellList == null) {
            cellList = new ArrayList();
          }
          cellList.add(cell);
        }
        cell = cell.getNextSibling();
      }
      return cellList;
    }
    return null;
  }

  private void replaceCellContents(Node cell, Node content) {
    if (cell == null || content == null) {
      return;
    }
    // Removes the old children one at a time through ChildDeletion, so each removal goes through
    // the edit operation and its boundary containers.
    ensureChildDeletion();
    Node next;
    Node child = cell.getFirstChild();
    while (child != null) {
      // The sibling is read first, because the deletion detaches the child.
      next = child.getNextSibling();
      childDeletion.setNode(child);
      childDeletion.performEditOperation();
      child = next;
    }
    ensureChildInsertion();
    // Inserts the content's children from last to first, each at offset 0, so they end up in their
    // original order: for a, b, c, first c is inserted, then b before it, then a.
    child = content.getLastChild();
    while (child != null) {
      next = child.getPreviousSibling();
      childInsertion.setPosition(cell, 0);
      childInsertion.setNode(child);
      childInsertion.performEditOperation();
      child = next;
    }
  }

  private void insertCellsAcrossColumns(TableMatrix tm, Node cell, ArrayList cellList) {
    Node beyondMatrix = null;
    Node next = null;
    // The target's own slot is the first one filled, and the row array holds every column slot of
    // that row.
    Cell mx = tm.findCell(cell);
    Cell[] row = tm.getRowCells(mx.getRowIndex());
    int rowLength = row.length;
    int sz = cellList.size();
    int idx = mx.getColIndex();
    for (int cnt = 0; cnt < sz; cnt++) {
      Node src = (Node) cellList.get(cnt);
      // idx counts grid slots, so the slots covered by a spanning cell are skipped after filling it.
      if (idx < rowLength) {
        next = row[idx++].getCellNode();
        while (idx < rowLength && row[idx] != null && row[idx].getCellNode() == next) {
          idx++;
        }
      } else {
        // In stop mode the remaining sources are not inserted. In add-columns mode a blank column
        // is inserted relative to the last cell filled, and the cell that getNextCell returns
        // after it becomes the new target.
        switch (insertColumns) {
        case CELL_OVERFLOW_ADD_COLUMNS:
          // New column insertion
          ensureColumnInsertion();
          tableColumnInsertion.setBlankColumnInsertionCase(beyondMatrix, false);
          tableColumnInsertion.performEditOperation();
          next = tableToolkit.getNextCell(beyondMatrix);
          break;
        case CELL_OVERFLOW_STOP_INSERTION:
        default:
          return;
        }
      }
      replaceCellContents(next, src);
      // Remembers the cell just filled, which is the anchor for any column insertion on the next
      // step.
      beyondMatrix = next;
    }
  }

  private void insertCellRows(TableMatrix tm, Node cell, ArrayList rowList) {
    int sz = rowList.size();
    for (int cnt = 0; cnt < sz; cnt++) {
      ArrayList cellList = (ArrayList) rowList.get(cnt);
      // The matrix is rebuilt for every source row, so the paste sees the columns that earlier
      // rows may have added.
      insertCellsAcrossColumns(
        new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cell)), cell, cellList);
      // No move happens after the last source row, so no extra row is added.
      if (cnt < sz - 1) {
        // The target moves to the next slot down in the same column, passing over the slots of the
        // current cell's own row span.
        Cell beyondMatrix = tm.getCell(cell).getNextCellInColumn(true);
        if (beyondMatrix != null) {
          // Enter existing row in column
          cell = beyondMatrix.getCellNode();
        } else {
          // Insert blank row below
          Node row = tableToolkit.getRowForCell(cell);
          // A clone of the current row is inserted through TableRowInsertion, and the clone then
          // becomes the row for the next paste.
          Node cloneRow = tableToolkit.cloneRow(row, 1);
          ensureRowInsertion();
          tableRowInsertion.setPosition(row, true);
          tableRowInsertion.setNode(cloneRow);
          // Clears any node provider left on the reused TableRowInsertion by an earlier
          // insertAtBlock run.
          tableRowInsertion.setNodeProvider(null);
          tableRowInsertion.performEditOperation();
          // Get adjusted cell position
          tm = new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cell));
          // The new target is the clone's child at the same child position that cell has in its
          // own row.
          cell = DOMToolkit.getChild(cloneRow, DOMToolkit.indexOf(cell));
        }
      }
    }
  }

  private void insertAtBlock(Block block, BoundaryPoint pos, Node node) {
    InsertionData idata = classifyInsertion(node);
    if (idata == null) {
      return;
    }
    // A single cell, or cells taken from a fragment, are wrapped in a new table. A node that is
    // itself a row, and any list of rows, go to TableRowInsertion together with this operation's
    // node provider.
    if ((idata.cell != null || idata.cellList != null) && !tableToolkit.hasTableRowName(node)) {
      if ((node = createTableWrapper(block, node)) != null) {
        ensureBlockInsertion();
        blockInsertion.setPosition(pos);
        blockInsertion.setNode(node);
        blockInsertion.performEditOperation();
        nodeRange = blockInsertion.getNodeRange();
        insertionRange = blockInsertion.getInsertionRange();
      }
    } else {
      ensureRowInsertion();
      tableRowInsertion.setPosition(pos);
      tableRowInsertion.setNode(node);
      tableRowInsertion.setNodeProvider(getNodeProvider());
      tableRowInsertion.performEditOperation();
      nodeRange = tableRowInsertion.getNodeRange();
      insertionRange = tableRowInsertion.getInsertionRange();
    }
  }

  private Node createTableWrapper(Block block, Node node) {
    // The node provider supplies the table and the row first; the kit's default element names from
    // TableConfig are used only for whichever of the two the provider left null.
    NodeProvider nodeProvider = getNodeProvider();
    XMLEditorKit editorKit = getEditorKit();
    TableConfig tableConfig = editorKit.getTableConfig();
    Node table = null;
    Node row = null;
    if (nodeProvider != null) {
      table = nodeProvider.createTableForNode(node);
      row = nodeProvider.createTableRowForNode(node);
    }
    if (table == null) {
      table =
        editorKit.createElement(block.getBlockContainer(), tableConfig
          .getDefaultTableElement());
    }
    if (row == null) {
      row =
        editorKit.createElement(block.getBlockContainer(), tableConfig
          .getDefaultTableRowElement());
    }
    // If either wrapper element could not be created, null is returned and insertAtBlock inserts
    // nothing.
    if (table != null && row != null) {
      table.appendChild(row);
      // Appending moves the inserted node into the new row, so the node must not be in use
      // anywhere else.
      row.appendChild(node);
      return table;
    } else {
      return null;
    }
  }

  private final void resetRanges() {
    nodeRange = null;
    insertionRange = null;
  }

  private final void releaseResources() {
    editorKit = null;
    tableToolkit = null;
  }

  private final void ensureChildInsertion() {
    if (childInsertion == null) {
      childInsertion = new ChildInsertion(editorKit);
    }
    // The boundary container list is refreshed on every call, so a reused sub-operation always
    // sees this operation's current list.
    childInsertion.setBoundaryContainerList(getBoundaryContainerList());
  }

  private final void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(editorKit);
    }
    childDeletion.setBoundaryContainerList(getBoundaryContainerList());
  }

  private final void ensureColumnInsertion() {
    if (tableColumnInsertion == null) {
      tableColumnInsertion = new TableColumnInsertion(editorKit);
    }
    tableColumnInsertion.setBoundaryContainerList(getBoundaryContainerList());
  }

  private final void ensureRowInsertion() {
    if (tableRowInsertion == null) {
      tableRowInsertion = new TableRowInsertion(editorKit);
      // Row-spanning cells are not split by rows this operation inserts; the setting is applied
      // once, when the instance is created.
      tableRowInsertion.setSplitRowSpanningCells(false);
    }
    tableRowInsertion.setBoundaryContainerList(getBoundaryContainerList());
  }

  private final void ensureBlockInsertion() {
    if (blockInsertion == null) {
      blockInsertion = new BlockInsertion(editorKit);
    }
    blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
  }

  // wrapper class for collecting insertion data

  final static class InsertionData {
    /**
     * classifyInsertion fills exactly one of these three fields in each result it returns.
     */
    public Node cell;
    public ArrayList cellList;
    public ArrayList rowList;
  }

}
