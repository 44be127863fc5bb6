package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts the width and height attributes of tables and of their rows and cells into inline CSS
 * properties: a number of pixels ("120") becomes "120px", a percentage ("50%") stays a
 * percentage. Attributes that are not a dimension are left as they are. Works on a list of tables
 * of the edited document, or on all tables of a document (such as an imported one).
 */
public class TableDimensionConversion extends EditOperation {

  private static final String[] DIMENSIONS = {"width", "height"};

  private List tableList;
  private Document document;

  public TableDimensionConversion() {
    this(null);
  }

  public TableDimensionConversion(XMLEditorKit editorKit) {
    super(editorKit, "Table Dimension Conversion");
  }

  /**
   * Sets the tables to convert; a table list replaces a document.
   */
  public void setTableList(List tableList) {
    this.tableList = tableList;
    this.document = null;
  }


  /**
   * Sets a document all of whose tables are converted; a document replaces a table list.
   */
  public void setDocument(Document document) {
    this.document = document;
    this.tableList = null;
  }

  public void performEditOperation() {
    XMLEditorKit editorKit = getEditorKit();
    if (editorKit == null) {
      return;
    }
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    List tables = new ArrayList();
    if (tableList != null) {
      tables.addAll(tableList);
    } else if (document != null && document.getDocumentElement() != null) {
      collectTables(tableToolkit, document.getDocumentElement(), tables);
    }
    for (int i = 0; i < tables.size(); i++) {
      Node table = (Node) tables.get(i);
      if (document != null || getIgnoreReadOnly() || !editorKit.isRestrictedNode(table, false, RestrictionSet.NO_FORMATTING)) {
        convertTree(tableToolkit, table, table);
      }
    }
  }

  private static void collectTables(TableToolkit tableToolkit, Node node, List tables) {
    if (node.getNodeType() == Node.ELEMENT_NODE && tableToolkit.hasTableName(node)) {
      tables.add(node);
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      collectTables(tableToolkit, child, tables);
    }
  }

  /**
   * Converts the table and its row groups, rows and cells, but not nested tables.
   */
  private static void convertTree(TableToolkit tableToolkit, Node node, Node table) {
    if (node instanceof Element) {
      convert((Element) node);
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && child != table && !tableToolkit.hasTableName(child)
          && (tableToolkit.hasTableGroupName(child) || tableToolkit.hasTableRowName(child) || tableToolkit.hasTableCellName(child))) {
        convertTree(tableToolkit, child, table);
      }
    }
  }

  static void convert(Element element) {
    for (int i = 0; i < DIMENSIONS.length; i++) {
      String name = DIMENSIONS[i];
      String value = element.getAttribute(name).trim();
      String css = toCSS(value);
      if (css != null) {
        DOMToolkit.setCSSInlineProperty(element, name, css, null);
        element.removeAttribute(name);
      }
    }
  }

  /**
   * Returns the CSS value of a dimension attribute value, or null if it is not a dimension.
   */
  static String toCSS(String value) {
    if (value.length() == 0) {
      return null;
    }
    boolean percent = value.endsWith("%");
    String number = percent ? value.substring(0, value.length() - 1).trim() : value;
    if (number.endsWith("px")) {
      number = number.substring(0, number.length() - 2).trim();
    }
    try {
      float f = Float.parseFloat(number);
      if (f < 0) {
        return null;
      }
      String text = (f == Math.rint(f)) ? Integer.toString((int) f) : Float.toString(f);
      return text + (percent ? "%" : "px");
    } catch (NumberFormatException exc) {
      return null;
    }
  }
}
