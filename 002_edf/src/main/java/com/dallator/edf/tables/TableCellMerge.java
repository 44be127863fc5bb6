package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeInjection;
import com.dallator.edf.dom.RangeMovement;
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges table cells that together form a rectangle into its top left cell: the content of the
 * other cells is appended to it (empty cells contribute nothing), they are removed, and the top
 * left cell spans the rectangle. Rows left without cells are removed and the row spans crossing
 * them shortened, so the table stays rectangular. Cells that do not form a rectangle are not
 * merged.
 */
public class TableCellMerge extends EditOperation {

  private BoundaryContainer[] blocks;
  private boolean wrapAnonymousFirstBlockEnabled;
  private boolean mergePerformed;

  public TableCellMerge() {
    this(null);
  }

  public TableCellMerge(XMLEditorKit editorKit) {
    super(editorKit, "Table Cell Merge");
  }

  /**
   * Sets the ranges that select the cells to merge.
   */
  public void setBlocks(BoundaryContainer[] blocks) {
    this.blocks = blocks;
  }

  public BoundaryContainer[] getBlocks() {
    return blocks;
  }

  /**
   * With this enabled, inline content directly in a merged cell is put into a paragraph first,
   * so the contents of the cells stay separate blocks.
   */
  public void setWrapAnonymousFirstBlockEnabled(boolean enabled) {
    this.wrapAnonymousFirstBlockEnabled = enabled;
  }

  public boolean isWrapAnonymousFirstBlockEnabled() {
    return wrapAnonymousFirstBlockEnabled;
  }

  /**
   * Returns true if the last run merged cells.
   */
  public boolean isMergePerformed() {
    return mergePerformed;
  }

  public void performEditOperation() {
    mergePerformed = false;
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null || blocks == null || blocks.length < 2) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    Set cells = new LinkedHashSet();
    Node table = null;
    for (int i = 0; i < blocks.length; i++) {
      Node cell = (blocks[i] != null) ? RangeToolkit.getSingleNodeFragmentNode(blocks[i]) : null;
      if (cell == null || !tableToolkit.isTableCell(cell)) {
        return;
      }
      Node cellTable = tableToolkit.getTableForCell(cell);
      if (table == null) {
        table = cellTable;
      } else if (table != cellTable) {
        return;
      }
      cells.add(cell);
    }
    if (cells.size() < 2 || (!getIgnoreReadOnly() && editorKit.isRestrictedNode(table, true, RestrictionSet.NO_DELETION))) {
      return;
    }
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    int top = Integer.MAX_VALUE;
    int left = Integer.MAX_VALUE;
    int bottom = -1;
    int right = -1;
    for (Object object : cells) {
      Node cell = (Node) object;
      Cell origin = matrix.getCell(cell);
      if (origin == null) {
        return;
      }
      top = Math.min(top, origin.getRowIndex());
      left = Math.min(left, origin.getColIndex());
      bottom = Math.max(bottom, origin.getRowIndex() + TableCellOperations.getRowSpan(tableToolkit, cell) - 1);
      right = Math.max(right, origin.getColIndex() + TableCellOperations.getColumnSpan(tableToolkit, cell) - 1);
    }
    // Every slot of the rectangle must belong to one of the cells.
    for (int r = top; r <= bottom; r++) {
      for (int c = left; c <= right; c++) {
        Cell slot = matrix.getCellAt(r, c);
        if (slot == null || !cells.contains(slot.getCellNode())) {
          return;
        }
      }
    }
    Node target = matrix.getCellAt(top, left).getCellNode();
    if (wrapAnonymousFirstBlockEnabled) {
      wrapInlineContent(editorKit, target);
    }
    List others = new ArrayList();
    for (int r = top; r <= bottom; r++) {
      for (int c = left; c <= right; c++) {
        Node cell = matrix.getCellAt(r, c).getCellNode();
        if (cell != target && !others.contains(cell)) {
          others.add(cell);
        }
      }
    }
    for (int i = 0; i < others.size(); i++) {
      Node cell = (Node) others.get(i);
      if (!isEmpty(cell)) {
        if (wrapAnonymousFirstBlockEnabled) {
          wrapInlineContent(editorKit, cell);
        }
        RangeMovement movement = new RangeMovement(editorKit);
        movement.setIgnoreReadOnly(true);
        movement.setBoundaryContainerList(getBoundaryContainerList());
        movement.setRange(BoundaryContainer.fromNodeContents(cell));
        movement.setPosition(new BoundaryPoint(target, DOMToolkit.getChildCount(target)));
        movement.performEditOperation();
      }
      TableCellOperations.delete(editorKit, getBoundaryContainerList(), cell);
    }
    tableToolkit.setColumnSpan(target, right - left + 1);
    tableToolkit.setRowSpan(target, bottom - top + 1);
    removeEmptyRows(editorKit, tableToolkit, table);
    mergePerformed = true;
  }

  /**
   * Removes the rows without cells and shortens the row spans that cross them.
   */
  static void removeEmptyRows(XMLEditorKit editorKit, TableToolkit tableToolkit, Node table) {
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    List rows = matrix.getRows();
    for (int r = rows.size() - 1; r >= 0; r--) {
      Node row = (Node) rows.get(r);
      if (tableToolkit.getFirstCell(row) != null) {
        continue;
      }
      Cell[] slots = matrix.getRowCells(r);
      Set shortened = new LinkedHashSet();
      for (int c = 0; c < slots.length; c++) {
        if (slots[c] != null && shortened.add(slots[c].getCellNode())) {
          Node cell = slots[c].getCellNode();
          tableToolkit.setRowSpan(cell, TableCellOperations.getRowSpan(tableToolkit, cell) - 1);
        }
      }
      TableCellOperations.delete(editorKit, null, row);
    }
  }

  /**
   * Returns true if the cell holds no text other than blanks and NBSPs and no element other than
   * blocks around such text.
   */
  private static boolean isEmpty(Node cell) {
    String text = DOMToolkit.getTextContent(cell);
    if (text != null && text.replace('\u00a0', ' ').trim().length() > 0) {
      return false;
    }
    return !hasLeafElement(cell);
  }

  private static boolean hasLeafElement(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && (!child.hasChildNodes() || hasLeafElement(child))) {
        String name = DOMToolkit.getLocalName(child);
        if (!"br".equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Puts the inline content directly in a cell into a default paragraph.
   */
  private void wrapInlineContent(XMLEditorKit editorKit, Node cell) {
    Node first = null;
    Node last = null;
    for (Node child = cell.getFirstChild(); child != null; child = child.getNextSibling()) {
      boolean inline = child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.ELEMENT_NODE && editorKit.isInline(child);
      if (inline) {
        if (first == null) {
          first = child;
        }
        last = child;
      } else if (first != null) {
        break;
      }
    }
    if (first == null || DOMToolkit.getTextContent(cell).trim().length() == 0 && !hasLeafElement(cell)) {
      return;
    }
    Element paragraph = editorKit.createDefaultParagraph(null, cell);
    if (paragraph != null) {
      NodeInjection injection = new NodeInjection(editorKit);
      injection.setIgnoreReadOnly(true);
      injection.setBoundaryContainerList(getBoundaryContainerList());
      injection.setParent(cell);
      injection.setNewParent(paragraph);
      injection.setStartChild(first);
      injection.setEndChild(last);
      injection.performEditOperation();
    }
  }
}
