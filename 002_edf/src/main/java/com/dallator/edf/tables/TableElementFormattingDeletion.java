/*
 * Walks each listed table that is not restricted for formatting, unless read-only is ignored, and
 * removes size and margin formatting from the elements the mask selects. performEditOperation
 * cleans the table itself, then walk descends through row groups and rows to reach cells and
 * captions. walk skips nested table elements, so nested tables keep their formatting. clean
 * removes the dimension attributes and inline properties, or the margin properties, or both, as
 * the two flags request. The setters must run before performEditOperation, and each mask and
 * deletion flag starts as false.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Deletes the dimensions and margins of the elements of tables, so the table fits its content:
 * the deletion mask selects the tables, rows, cells and captions, and for them width and height
 * (attributes and inline styles, with their minimum and maximum) and the margins are removed as
 * requested.
 */
public class TableElementFormattingDeletion extends EditOperation {

  /**
   * Includes the minimum and maximum sizes, so a width or height limit is also removed.
   */
  private static final String[] DIMENSION_PROPERTIES = {"width", "height", "min-width", "max-width", "min-height", "max-height"};
  private static final String[] DIMENSION_ATTRIBUTES = {"width", "height"};
  /**
   * The shorthand and each side are removed, so a margin set either way disappears.
   */
  private static final String[] MARGIN_PROPERTIES = {"margin", "margin-top", "margin-right", "margin-bottom", "margin-left"};

  /**
   * Each entry is cast to a node and treated as a table.
   */
  private List tableList;
  /**
   * With no mask flag set, the tables are still walked but nothing is removed.
   */
  private boolean tables;
  private boolean rows;
  private boolean cells;
  private boolean captions;
  private boolean deleteDimensions;
  private boolean deleteMargins;

  public TableElementFormattingDeletion() {
    this(null);
  }

  public TableElementFormattingDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Table Element Formatting Deletion");
  }

  public void setTableList(List tableList) {
    this.tableList = tableList;
  }


  /**
   * Selects the elements whose formatting is deleted: tables, rows, cells, captions.
   */
  public void setDeletionMask(boolean tables, boolean rows, boolean cells, boolean captions) {
    this.tables = tables;
    this.rows = rows;
    this.cells = cells;
    this.captions = captions;
  }

  public void setDeleteDimensions(boolean deleteDimensions) {
    this.deleteDimensions = deleteDimensions;
  }

  public boolean getDeleteDimensions() {
    return deleteDimensions;
  }

  public void setDeleteMargins(boolean deleteMargins) {
    this.deleteMargins = deleteMargins;
  }

  public boolean getDeleteMargins() {
    return deleteMargins;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    // With neither deletion flag set there is nothing to remove.
    if (editorKit == null || tableList == null || (!deleteDimensions && !deleteMargins)) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    for (int i = 0; i < tableList.size(); i++) {
      Node table = (Node) tableList.get(i);
      // The restriction is checked only on the table, and a restricted table is skipped as a
      // whole, rows and cells included.
      if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(table, false, RestrictionSet.NO_FORMATTING)) {
        if (tables) {
          clean(table);
        }
        // Runs even when tables are not selected, so rows, cells or captions can be cleaned on
        // their own.
        walk(tableToolkit, table, table);
      }
    }
  }

  private void walk(TableToolkit tableToolkit, Node node, Node table) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Text and other non-element children are ignored, and a nested table is not entered.
      if (child.getNodeType() != Node.ELEMENT_NODE || tableToolkit.hasTableName(child)) {
        continue;
      }
      if (tableToolkit.hasTableRowName(child)) {
        if (rows) {
          clean(child);
        }
        // Rows are descended into to reach their cells; cells and captions are not descended into.
        walk(tableToolkit, child, table);
      } else if (tableToolkit.hasTableCellName(child)) {
        if (cells) {
          clean(child);
        }
      } else if (tableToolkit.hasTableCaptionName(child)) {
        if (captions) {
          clean(child);
        }
      } else if (tableToolkit.hasTableGroupName(child)) {
        // Row groups are only passed through; the mask has no flag for them, so they keep their
        // own formatting.
        walk(tableToolkit, child, table);
      }
    }
  }

  private void clean(Node element) {
    // Both the attributes and the inline properties are removed, since a size can be set either
    // way.
    if (deleteDimensions) {
      for (int i = 0; i < DIMENSION_ATTRIBUTES.length; i++) {
        DOMToolkit.removeAttribute(element, DIMENSION_ATTRIBUTES[i], true);
      }
      for (int i = 0; i < DIMENSION_PROPERTIES.length; i++) {
        DOMToolkit.removeCSSInlineProperty(element, DIMENSION_PROPERTIES[i]);
      }
    }
    if (deleteMargins) {
      for (int i = 0; i < MARGIN_PROPERTIES.length; i++) {
        DOMToolkit.removeCSSInlineProperty(element, MARGIN_PROPERTIES[i]);
      }
    }
  }
}
