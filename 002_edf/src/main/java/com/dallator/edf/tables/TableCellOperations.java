package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeDeletion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Helpers shared by the table operations: spans read safely from the span attributes, and cells
 * inserted into or removed from rows so that the ranges of the boundary container list follow.
 */
final class TableCellOperations {

  private TableCellOperations() {
  }

  /**
   * Returns the column span attribute of a cell; a missing or unreadable value counts as 1.
   */
  static int getColumnSpan(TableToolkit tableToolkit, Node cell) {
    try {
      return Math.max(1, tableToolkit.getColumnSpanByAttr(cell));
    } catch (NumberFormatException exc) {
      return 1;
    }
  }

  /**
   * Returns the row span attribute of a cell; a missing or unreadable value counts as 1.
   */
  static int getRowSpan(TableToolkit tableToolkit, Node cell) {
    try {
      return Math.max(1, tableToolkit.getRowSpanByAttr(cell));
    } catch (NumberFormatException exc) {
      return 1;
    }
  }

  /**
   * Returns the DOM position in a row for a cell that starts at the given column: before the
   * first cell of the row that starts further right, else at the end.
   */
  static BoundaryPoint positionForColumn(TableToolkit tableToolkit, TableMatrix matrix, Node row, int rowIndex, int column) {
    for (Node cell = tableToolkit.getFirstCell(row); cell != null; cell = tableToolkit.getNextCell(cell)) {
      Cell origin = matrix.getCell(cell);
      if (origin != null && origin.getRowIndex() == rowIndex && origin.getColIndex() > column) {
        return new BoundaryPoint(row, DOMToolkit.indexOf(cell));
      }
    }
    return new BoundaryPoint(row, DOMToolkit.getChildCount(row));
  }

  /**
   * Inserts a cell into a row at the place for the given column.
   */
  static void insertCellAtColumn(XMLEditorKit editorKit, List boundaryContainerList, TableMatrix matrix, Node row, int rowIndex,
      int column, Node cell) {
    insert(editorKit, boundaryContainerList, cell, positionForColumn(editorKit.getTableToolkit(), matrix, row, rowIndex, column));
  }

  /**
   * Inserts a node at a position as an undoable edit.
   */
  static void insert(XMLEditorKit editorKit, List boundaryContainerList, Node node, BoundaryPoint position) {
    ChildInsertion insertion = new ChildInsertion(editorKit);
    insertion.setIgnoreReadOnly(true);
    insertion.setBoundaryContainerList(boundaryContainerList);
    insertion.setPosition(position);
    insertion.setNode(node);
    insertion.performEditOperation();
  }

  /**
   * Deletes a node as an undoable edit.
   */
  static void delete(XMLEditorKit editorKit, List boundaryContainerList, Node node) {
    if (node != null && node.getParentNode() != null) {
      NodeDeletion deletion = new NodeDeletion(editorKit);
      deletion.setIgnoreReadOnly(true);
      deletion.setBoundaryContainerList(boundaryContainerList);
      deletion.setNode(node);
      deletion.performEditOperation();
    }
  }
}
