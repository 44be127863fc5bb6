/*
 * Collects, for each table that holds any of the given cells, the set of columns those cells
 * cover, then shrinks each table by those columns. performEditOperation gathers the column indices
 * from each cell's top left slot and column span and passes each set to deleteColumns, skipping
 * tables that are restricted against deletion unless read-only is ignored. deleteColumns builds a
 * fresh matrix and removes the whole table when the set is at least as wide as the widest row.
 * Otherwise it deletes fully covered cells after one scan and narrows partly covered ones.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * Deletes the table columns that the given cells cover, keeping the table rectangular: a cell
 * that lies completely within the deleted columns is removed, a cell that spans into other
 * columns loses the deleted ones from its column span. A table left without columns is removed.
 */
public class TableColumnDeletion extends EditOperation {

  /**
   * Elements that are not nodes, or that belong to no table, are skipped.
   */
  private ListModel cells;

  public TableColumnDeletion() {
    this(null);
  }

  public TableColumnDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Table Column Deletion");
  }

  /**
   * Sets the cells whose columns are deleted.
   */
  public void setCells(ListModel cells) {
    this.cells = cells;
  }

  public ListModel getCells() {
    return cells;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || cells == null || cells.getSize() == 0) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    // Group the cells by table, each with the columns to delete.
    Map tables = new LinkedHashMap();
    for (int i = 0; i < cells.getSize(); i++) {
      Object element = cells.getElementAt(i);
      if (!(element instanceof Node)) {
        continue;
      }
      Node cell = (Node) element;
      Node table = tableToolkit.getTableForCell(cell);
      if (table == null) {
        continue;
      }
      TreeSet columns = (TreeSet) tables.get(table);
      if (columns == null) {
        columns = new TreeSet();
        tables.put(table, columns);
      }
      TableMatrix matrix = new TableMatrix(tableToolkit, table);
      Cell origin = matrix.getCell(cell);
      if (origin != null) {
        // A cell whose top left slot is in column 2 with span 3 adds columns 2, 3 and 4.
        int span = TableCellOperations.getColumnSpan(tableToolkit, cell);
        for (int c = origin.getColIndex(); c < origin.getColIndex() + span; c++) {
          columns.add(Integer.valueOf(c));
        }
      }
    }
    for (Iterator i = tables.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      Node table = (Node) entry.getKey();
      if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(table, true, RestrictionSet.NO_DELETION)) {
        deleteColumns(editorKit, tableToolkit, table, (TreeSet) entry.getValue());
      }
    }
  }

  private void deleteColumns(XMLEditorKit editorKit, TableToolkit tableToolkit, Node table, TreeSet columns) {
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    // With columns {0, 1, 2} on a table whose widest row has 3 columns, every column goes, so the
    // table itself is deleted.
    if (columns.size() >= matrix.getColumnCount()) {
      TableCellOperations.delete(editorKit, getBoundaryContainerList(), table);
      return;
    }
    List toDelete = new ArrayList();
    for (Iterator i = matrix.getCellNodes().iterator(); i.hasNext();) {
      Node cell = (Node) i.next();
      Cell origin = matrix.getCell(cell);
      int span = TableCellOperations.getColumnSpan(tableToolkit, cell);
      // Counts how many of the cell's own columns are deleted; for a cell at column 1 with span 3
      // and deleted {2, 3}, covered is 2.
      int covered = 0;
      for (int c = origin.getColIndex(); c < origin.getColIndex() + span; c++) {
        if (columns.contains(Integer.valueOf(c))) {
          covered++;
        }
      }
      // A cell with all its columns deleted is removed; in the example above the cell stays with
      // span 3 - 2 = 1.
      if (covered == span) {
        toDelete.add(cell);
      } else if (covered > 0) {
        tableToolkit.setColumnSpan(cell, span - covered);
      }
    }
    // Cells are removed only after the scan, so every span above is read and set against the
    // matrix as it was built.
    for (int i = 0; i < toDelete.size(); i++) {
      TableCellOperations.delete(editorKit, getBoundaryContainerList(), (Node) toDelete.get(i));
    }
  }
}
