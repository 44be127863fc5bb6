package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Inserts blank columns into a table before or after the column of a cell, keeping the table
 * rectangular: in each row an empty cell is added for each new column, except where a cell spans
 * across the insertion point; such a cell grows by the number of new columns instead.
 */
public class TableColumnInsertion extends EditOperation {

  private Node cell;
  private boolean before;
  private int count = 1;

  public TableColumnInsertion() {
    this(null);
  }

  public TableColumnInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Table Column Insertion");
  }

  /**
   * Sets the cell before or after whose column one blank column is inserted.
   */
  public void setBlankColumnInsertionCase(Node cell, boolean before) {
    setBlankColumnInsertionCase(cell, before, 1);
  }

  /**
   * Sets the cell before or after whose columns the given number of blank columns is inserted.
   */
  public void setBlankColumnInsertionCase(Node cell, boolean before, int count) {
    this.cell = cell;
    this.before = before;
    this.count = count;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || cell == null || count <= 0) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    Node table = tableToolkit.getTableForCell(cell);
    if (table == null || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(table, true, RestrictionSet.NO_INSERTION))) {
      return;
    }
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    Cell origin = matrix.getCell(cell);
    if (origin == null) {
      return;
    }
    int boundary = before ? origin.getColIndex() : origin.getColIndex() + TableCellOperations.getColumnSpan(tableToolkit, cell);
    List rows = matrix.getRows();
    Set widened = new HashSet();
    for (int r = 0; r < rows.size(); r++) {
      Cell left = matrix.getCellAt(r, boundary - 1);
      Cell right = matrix.getCellAt(r, boundary);
      if (left != null && right != null && left.equals(right)) {
        // A cell spanning across the boundary grows once, in its first row.
        Node spanning = left.getCellNode();
        if (widened.add(spanning)) {
          tableToolkit.setColumnSpan(spanning, TableCellOperations.getColumnSpan(tableToolkit, spanning) + count);
        }
        continue;
      }
      Node row = (Node) rows.get(r);
      Node template = right != null ? right.getCellNode() : (left != null ? left.getCellNode() : null);
      if (template == null) {
        continue;
      }
      for (int i = 0; i < count; i++) {
        Node blank = tableToolkit.cloneCell(template, false);
        tableToolkit.setColumnSpan(blank, 1);
        tableToolkit.setRowSpan(blank, 1);
        TableCellOperations.insertCellAtColumn(editorKit, getBoundaryContainerList(), matrix, row, r, boundary - 1, blank);
      }
    }
  }
}
