package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.RangeMovement;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Merges tables that follow each other into one: the rows of each following table of the list
 * are appended to the row group of the last row of the table before it, which is removed
 * afterwards. A table with fewer columns is widened first: the last cell of each of its rows
 * spans the missing columns, so the merged table stays rectangular.
 */
public class TableMultiMerge extends EditOperation {

  private List list;

  public TableMultiMerge() {
    this(null);
  }

  public TableMultiMerge(XMLEditorKit editorKit) {
    super(editorKit, "Table Multi Merge");
  }

  /**
   * Sets the tables to merge.
   */
  public void setList(List list) {
    this.list = list;
  }

  public List getList() {
    return list;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || list == null || list.size() < 2) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    // From the last table backwards, each into the table before it.
    for (int i = list.size() - 1; i > 0; i--) {
      Node second = (Node) list.get(i);
      Node first = previousTable(tableToolkit, second);
      if (first == null || !list.contains(first)) {
        continue;
      }
      if (!getIgnoreReadOnly() && (editorKit.isRestrictedNode(first, true, RestrictionSet.NO_INSERTION)
          || editorKit.isRestrictedNode(second, false, RestrictionSet.NO_DELETION))) {
        continue;
      }
      merge(editorKit, tableToolkit, first, second);
    }
  }

  private static Node previousTable(TableToolkit tableToolkit, Node table) {
    for (Node n = table.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return tableToolkit.isTable(n) ? n : null;
      }
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() > 0) {
        return null;
      }
    }
    return null;
  }

  private void merge(XMLEditorKit editorKit, TableToolkit tableToolkit, Node first, Node second) {
    int width = Math.max(new TableMatrix(tableToolkit, first).getColumnCount(), new TableMatrix(tableToolkit, second).getColumnCount());
    widen(tableToolkit, first, width);
    widen(tableToolkit, second, width);
    Node lastRow = tableToolkit.getLastRow(first);
    if (lastRow == null) {
      return;
    }
    Node targetParent = lastRow.getParentNode();
    for (Node row = tableToolkit.getFirstRow(second); row != null; row = tableToolkit.getFirstRow(second)) {
      RangeMovement movement = new RangeMovement(editorKit);
      movement.setIgnoreReadOnly(true);
      movement.setBoundaryContainerList(getBoundaryContainerList());
      movement.setRange(new BoundaryContainer(row));
      movement.setPosition(new BoundaryPoint(targetParent, DOMToolkit.getChildCount(targetParent)));
      movement.performEditOperation();
      if (row.getParentNode() != targetParent) {
        break;
      }
    }
    TableCellOperations.delete(editorKit, getBoundaryContainerList(), second);
  }

  /**
   * Lets the last cell of each row of the table span the columns the row is short of.
   */
  private static void widen(TableToolkit tableToolkit, Node table, int width) {
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    for (int r = 0; r < matrix.getRowCount(); r++) {
      Cell[] slots = matrix.getRowCells(r);
      int filled = slots.length;
      if (filled > 0 && filled < width && slots[filled - 1] != null) {
        Node cell = slots[filled - 1].getCellNode();
        Cell origin = matrix.getCell(cell);
        // Widen each cell only from the row where it starts.
        if (origin.getRowIndex() == r) {
          tableToolkit.setColumnSpan(cell, TableCellOperations.getColumnSpan(tableToolkit, cell) + width - filled);
        }
      }
    }
  }
}
