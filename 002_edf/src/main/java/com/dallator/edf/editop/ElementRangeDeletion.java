/*
 * Deletes the content from the start of a first element to the end of a last one, handling tables
 * according to the table preserve type. performEditOperation builds one working range from the two
 * element containers and first tries to remove whole rows. Otherwise it clears the covered cell
 * content of the tables the range starts or ends in, shrinks the range around those tables, and
 * deletes what remains. Every deletion goes through one reused RangeDeletion, and every nested
 * deletion or insertion receives the same update list, which holds the caller's container list and
 * the working range.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.tables.Cell;
import com.dallator.edf.tables.TableMatrix;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deletes the elements a range encloses, from the start of a first to the end of a last element.
 * Tables are kept intact unless the table preserve type allows otherwise:
 * <ul>
 * <li>1: no table structure is removed; the covered content of the cells is deleted;
 * <li>2: tables, rows and cells the range covers completely are removed (a table left without
 * rows too);
 * <li>3 (the default): tables the range covers completely are removed, and the rows of a range
 * of whole rows (spans adjusted); of a table the range covers only in part, the covered content
 * of the cells is deleted and the structure kept.
 * </ul>
 */
public class ElementRangeDeletion extends EditOperation {

  /**
   * The deleted range starts at this container's start and ends at endElement's end.
   */
  private BoundaryContainer startElement;
  private BoundaryContainer endElement;
  private int tablePreserveType = TableToolkit.PRESERVE_AS_SPECIFIED;
  private List readOnlyNodes;

  /**
   * Created on first use by deleteRange and reused for every later deletion; setEditorKit keeps
   * its kit in step.
   */
  private RangeDeletion rangeDeletion;

  public ElementRangeDeletion() {
    this(null);
  }

  public ElementRangeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Element Range Deletion");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    // Before the first deletion there is no cached deletion to update yet.
    if (rangeDeletion != null) {
      rangeDeletion.setEditorKit(editorKit);
    }
  }

  public void setStartElement(BoundaryContainer startElement) {
    this.startElement = startElement;
  }

  public BoundaryContainer getStartElement() {
    return startElement;
  }

  public void setEndElement(BoundaryContainer endElement) {
    this.endElement = endElement;
  }

  public BoundaryContainer getEndElement() {
    return endElement;
  }

  public void setTablePreserveType(int tablePreserveType) {
    this.tablePreserveType = tablePreserveType;
  }

  public int getTablePreserveType() {
    return tablePreserveType;
  }

  public void setReadOnlyNodes(List readOnlyNodes) {
    this.readOnlyNodes = readOnlyNodes;
  }

  public List getReadOnlyNodes() {
    return readOnlyNodes;
  }

  public void performEditOperation() {
    if (startElement == null || endElement == null) {
      return;
    }
    BoundaryContainer range = new BoundaryContainer(startElement.getStartContainer(), startElement.getStartOffset(),
        endElement.getEndContainer(), endElement.getEndOffset());
    // A collapsed range, or one whose start lies after its end, deletes nothing.
    if (range.getCollapsed() || BoundaryPoint.compareBoundaryPoints(range.getStartBoundaryPoint(), range.getEndBoundaryPoint()) > 0) {
      return;
    }
    // The caller's container list is added to updates as a single entry, not member by member; the
    // working range follows as a second entry.
    List outer = getBoundaryContainerList();
    ArrayList updates = new ArrayList();
    if (outer != null) {
      updates.add(outer);
    }
    updates.add(range);

    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    // A range of whole rows (delete-row) removes them; the table stays rectangular.
    if (tablePreserveType != TableToolkit.PRESERVE_ALL && deleteRows(range, tableToolkit, updates)) {
      return;
    }
    // Under PRESERVE_NOTHING no table is treated specially and the range is deleted as it is.
    if (tablePreserveType != TableToolkit.PRESERVE_NOTHING) {
      // These are the tables holding the range's start and end containers, if any. Their covered
      // cell content is cleared, and then the range is moved past them so the final deletion
      // leaves their structure alone.
      Node startTable = tableToolkit.getTableForTableItem(range.getStartContainer());
      Node endTable = tableToolkit.getTableForTableItem(range.getEndContainer());
      if (startTable != null) {
        clearCells(startTable, range, updates);
        // Positioning the start after a node needs that node to still have a parent.
        if (startTable.getParentNode() != null) {
          range.setStartAfter(startTable);
        }
      }
      // When both ends lie in the same table, that table is cleared only once.
      if (endTable != null && endTable != startTable) {
        clearCells(endTable, range, updates);
        if (endTable.getParentNode() != null) {
          range.setEndBefore(endTable);
        }
      }
      if (tablePreserveType == TableToolkit.PRESERVE_ALL) {
        clearCoveredTables(range, tableToolkit, updates);
      }
    }
    // Shrinking the range around tables can leave nothing to delete.
    if (!range.getCollapsed()) {
      deleteRange(range, updates);
    }
  }

  /**
   * Deletes the rows a range of whole rows of one row group or table selects, last first: cells
   * spanning into a row from above span one row less, cells spanning down from it move to the
   * next row with one row less. A table left without rows is deleted.
   */
  private boolean deleteRows(BoundaryContainer range, TableToolkit tableToolkit, List updates) {
    Node container = range.getStartContainer();
    // Both ends must share one container, and that container must be a table or a row group;
    // otherwise the general path handles the range.
    if (container != range.getEndContainer() || !(tableToolkit.hasTableGroupName(container) || tableToolkit.hasTableName(container))) {
      return false;
    }
    ArrayList rows = new ArrayList();
    Node child = DOMToolkit.getChild(container, range.getStartOffset());
    // The range's children must be rows. Non-element children such as text between rows are
    // skipped, but any other element rejects the row path.
    for (int i = range.getStartOffset(); i < range.getEndOffset() && child != null; i++, child = child.getNextSibling()) {
      if (tableToolkit.hasTableRowName(child)) {
        rows.add(child);
      }
      else if (child.getNodeType() == Node.ELEMENT_NODE) {
        return false;
      }
    }
    if (rows.isEmpty()) {
      return false;
    }
    Node table = tableToolkit.hasTableName(container) ? container : tableToolkit.getTableForGroup(container);
    // Example: with rows 1 and 2 selected and a cell in row 1 spanning three rows, deleting row 2
    // first lowers the span to 2. Deleting row 1 then moves the cell to the old row 3 with span 1.
    for (int i = rows.size() - 1; i >= 0; i--) {
      deleteRow(table, (Node) rows.get(i), tableToolkit, updates);
    }
    if (table != null && tableToolkit.getFirstRow(table) == null) {
      deleteRange(new BoundaryContainer(table), updates);
    }
    return true;
  }

  private void deleteRow(Node table, Node row, TableToolkit tableToolkit, List updates) {
    if (table != null) {
      // The matrix is rebuilt for each row, so spans and indices reflect the deletions already
      // done.
      TableMatrix matrix = new TableMatrix(tableToolkit, table);
      int rowIndex = matrix.getRows().indexOf(row);
      Node nextRow = rowIndex + 1 < matrix.getRowCount() ? (Node) matrix.getRows().get(rowIndex + 1) : null;
      // A cell occupies several slots when it spans columns or spans into the row from above; the
      // done list handles each cell once.
      Cell[] slots = rowIndex >= 0 ? matrix.getRowCells(rowIndex) : new Cell[0];
      ArrayList done = new ArrayList();
      for (int c = 0; c < slots.length; c++) {
        Cell slot = slots[c];
        Node cell = slot != null ? slot.getCellNode() : null;
        if (cell == null || done.contains(cell)) {
          continue;
        }
        done.add(cell);
        Cell origin = matrix.getCell(cell);
        int rowSpan = readRowSpan(cell);
        // The cell starts above this row, so it only loses the deleted row from its span.
        if (origin.getRowIndex() < rowIndex) {
          setRowSpan((Element) cell, rowSpan - 1);
        }
        else if (rowSpan > 1 && nextRow != null) {
          setRowSpan((Element) cell, rowSpan - 1);
          ChildInsertion insertion = new ChildInsertion(getEditorKit());
          insertion.setIgnoreReadOnly(true);
          insertion.setBoundaryContainerList(updates);
          insertion.setPosition(positionForColumn(tableToolkit, matrix, nextRow, rowIndex + 1, origin.getColIndex()));
          insertion.setNode(cell);
          insertion.performEditOperation();
        }
      }
    }
    if (row.getParentNode() != null) {
      deleteRange(new BoundaryContainer(row), updates);
    }
  }

  /**
   * Finds where a cell moved into the row belongs. Example: for column 2, in a row whose own cells
   * start at columns 0, 1 and 3, it returns the position before the column 3 cell; with no such
   * cell it returns the end of the row.
   */
  private static BoundaryPoint positionForColumn(TableToolkit tableToolkit, TableMatrix matrix, Node row, int rowIndex, int column) {
    for (Node cell = tableToolkit.getFirstCell(row); cell != null; cell = tableToolkit.getNextCell(cell)) {
      Cell origin = matrix.getCell(cell);
      // Cells reaching into the row from an earlier row are ignored; only cells that start in this
      // row mark a column.
      if (origin != null && origin.getRowIndex() == rowIndex && origin.getColIndex() > column) {
        return new BoundaryPoint(row, DOMToolkit.indexOf(cell));
      }
    }
    return new BoundaryPoint(row, DOMToolkit.getChildCount(row));
  }

  private static int readRowSpan(Node cell) {
    try {
      // A missing or non-numeric attribute makes parseInt throw, giving 1; numbers below 1 are
      // raised to 1.
      return Math.max(1, Integer.parseInt(((Element) cell).getAttribute("rowspan").trim()));
    }
    catch (NumberFormatException e) {
      return 1;
    }
  }

  private static void setRowSpan(Element cell, int rowSpan) {
    // A span of 1 or less is written as no attribute at all; for example, a span of 2 reduced by
    // one removes the attribute.
    if (rowSpan > 1) {
      cell.setAttribute("rowspan", String.valueOf(rowSpan));
    }
    else {
      cell.removeAttribute("rowspan");
    }
  }

  /**
   * Deletes the part of every cell of the table that lies within the range.
   */
  private void clearCells(Node table, BoundaryContainer range, List updates) {
    ArrayList cells = new ArrayList();
    collectCells(table, getEditorKit().getTableToolkit(), cells);
    for (int i = 0; i < cells.size(); i++) {
      Node cell = (Node) cells.get(i);
      BoundaryContainer content = BoundaryContainer.fromNodeContents(cell);
      // Each cell is cut to its overlap with the range; a cell with no overlap gives start at or
      // after end and is skipped.
      BoundaryPoint start = max(content.getStartBoundaryPoint(), range.getStartBoundaryPoint());
      BoundaryPoint end = min(content.getEndBoundaryPoint(), range.getEndBoundaryPoint());
      if (BoundaryPoint.compareBoundaryPoints(start, end) < 0) {
        deleteRange(new BoundaryContainer(new BoundaryPoint(start), new BoundaryPoint(end)), updates);
      }
    }
  }

  /**
   * Deletes the cell content of the tables the range covers completely, keeping their structure.
   */
  private void clearCoveredTables(BoundaryContainer range, TableToolkit tableToolkit, List updates) {
    ArrayList tables = new ArrayList();
    Node commonAncestor = range.getCommonAncestorContainer();
    collectTables(commonAncestor, tableToolkit, tables);
    for (int i = 0; i < tables.size(); i++) {
      Node table = (Node) tables.get(i);
      BoundaryContainer tableRange = new BoundaryContainer(table);
      // Only tables lying completely inside the range are cleared; all others are left as they
      // are.
      if (BoundaryPoint.compareBoundaryPoints(range.getStartBoundaryPoint(), tableRange.getStartBoundaryPoint()) <= 0
          && BoundaryPoint.compareBoundaryPoints(tableRange.getEndBoundaryPoint(), range.getEndBoundaryPoint()) <= 0) {
        ArrayList cells = new ArrayList();
        collectCells(table, tableToolkit, cells);
        for (int c = 0; c < cells.size(); c++) {
          BoundaryContainer content = BoundaryContainer.fromNodeContents((Node) cells.get(c));
          if (!content.getCollapsed()) {
            deleteRange(content, updates);
          }
        }
        // the rest of the range goes around the table
        BoundaryContainer before = new BoundaryContainer(range.getStartBoundaryPoint(), BoundaryPoint.createBefore(table));
        if (!before.getCollapsed()) {
          deleteRange(before, updates);
        }
        // Tables come in document order, so moving the start past each table lets the next table's
        // before-part cover only the gap between them. Anything after the last table is deleted by
        // performEditOperation.
        range.setStartAfter(table);
      }
    }
  }

  private static void collectTables(Node node, TableToolkit tableToolkit, List tables) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The walk does not descend into a table, so tables nested in cells are not listed
      // separately.
      if (tableToolkit.hasTableName(child)) {
        tables.add(child);
      }
      else {
        collectTables(child, tableToolkit, tables);
      }
    }
  }

  private static void collectCells(Node node, TableToolkit tableToolkit, List cells) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The walk stops at cells and at nested tables, so only this table's own cells are
      // collected.
      if (tableToolkit.hasTableCellName(child)) {
        cells.add(child);
      }
      else if (!tableToolkit.hasTableName(child)) {
        collectCells(child, tableToolkit, cells);
      }
    }
  }

  private static BoundaryPoint max(BoundaryPoint a, BoundaryPoint b) {
    // On a tie, max returns a.
    return BoundaryPoint.compareBoundaryPoints(a, b) >= 0 ? a : b;
  }

  private static BoundaryPoint min(BoundaryPoint a, BoundaryPoint b) {
    return BoundaryPoint.compareBoundaryPoints(a, b) <= 0 ? a : b;
  }

  private void deleteRange(BoundaryContainer range, List updates) {
    if (rangeDeletion == null) {
      rangeDeletion = new RangeDeletion(getEditorKit());
    }
    // The settings are set again on every call because the one instance is shared by all deletions
    // of this operation.
    rangeDeletion.setBoundaryContainerList(updates);
    rangeDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
    rangeDeletion.setReadOnlyNodes(readOnlyNodes);
    rangeDeletion.setRange(range);
    rangeDeletion.performEditOperation();
  }
}
