package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Splits the cells that span rows across the top of a row: each ends above the row, and an empty
 * copy with the rest of its span starts in the row. Afterwards no cell reaches from above into
 * the row, so the table can be cut there. In virtual mode the copies are empty cells; otherwise
 * they are copies of the cell's first block, like the cells of a new row.
 */
public class TableRowSpanSplit extends EditOperation {

  private Node row;
  private boolean virtualMode;

  public TableRowSpanSplit() {
    this(null);
  }

  public TableRowSpanSplit(XMLEditorKit editorKit) {
    super(editorKit, "Table Row Span Split");
  }

  public void setRow(Node row) {
    this.row = row;
  }

  public Node getRow() {
    return row;
  }

  public void setVirtualMode(boolean virtualMode) {
    this.virtualMode = virtualMode;
  }

  public boolean isVirtualMode() {
    return virtualMode;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || row == null) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    Node table = tableToolkit.getTableForRow(row);
    if (table == null || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(table, true, RestrictionSet.NO_INSERTION))) {
      return;
    }
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    int boundary = matrix.getRows().indexOf(row);
    Set crossing = TableRowInsertion.crossingCells(matrix, boundary);
    for (Iterator i = crossing.iterator(); i.hasNext();) {
      Cell cell = (Cell) i.next();
      Node node = cell.getCellNode();
      int rowSpan = TableCellOperations.getRowSpan(tableToolkit, node);
      tableToolkit.setRowSpan(node, boundary - cell.getRowIndex());
      Node copy = tableToolkit.cloneCell(node, false);
      tableToolkit.setRowSpan(copy, cell.getRowIndex() + rowSpan - boundary);
      TableCellOperations.insertCellAtColumn(editorKit, getBoundaryContainerList(), matrix, row, boundary, cell.getColIndex(), copy);
      Recorder recorder = getRecorder();
      if (!virtualMode && recorder != null && copy.getParentNode() != null) {
        ChangeInsertion changeInsertion = new ChangeInsertion(editorKit);
        changeInsertion.setType("ro-edf-insertion");
        changeInsertion.setIgnoreReadOnly(true);
        changeInsertion.setBoundaryContainerList(getBoundaryContainerList());
        changeInsertion.setRange(new BoundaryContainer(copy));
        changeInsertion.setRecorder(recorder);
        changeInsertion.performEditOperation();
      }
    }
  }
}
