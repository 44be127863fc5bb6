/*
 * Connects a JSON-based front end to the editor's table editing. installActions registers the
 * table actions on the editor kit and then builds the shared trait handlers. Readers refresh those
 * handlers and report each trait as a value, a unit, its allowed values or a localized undefined
 * marker. Actions parse their command string as JSON and pass it to an applier that sends each
 * recognized key to the matching handler. The bulk row and column methods export per-cell
 * attribute maps keyed by row and column index, and write them back through CellAttributesEdit
 * together with the rowspan/colspan list.
 */
package com.dallator.edf.baseeditor.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.baseeditor.CaretContentUtils;
import com.dallator.edf.baseeditor.SplitCellsActionExt;
import com.dallator.edf.baseeditor.locale.LocaleStrings;
import com.dallator.edf.baseeditor.modules.traits.TraitEditOperation;
import com.dallator.edf.baseeditor.tableops.CellAttributesEdit;
import com.dallator.edf.baseeditor.tableops.RemoveColumnsOperation;
import com.dallator.edf.baseeditor.tableops.RemoveRowsOperation;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.InsertionCaretUpdate;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.tables.TableMatrix;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.util.ColorTraitHandler;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.StringTraitHandler;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableModule {

  /**
   * Action names that installActions passes to each action's constructor before handing the action
   * to editorKit.putAction.
   */
  public static final String insertTableName = "insert-table";
  public static final String tablePropertiesName = "table-properties";
  public static final String mergeCellsName = "merge-cells";
  public static final String insertTableCaptionName = "insert-table-caption";
  public static final String deleteTableCaptionName = "delete-table-caption";
  public static final String rowPropertiesName = "row-properties";
  public static final String columnPropertiesName = "column-properties";
  public static final String cellPropertiesName = "cell-properties";
  public static final String splitCellName = "split-cell";

  /**
   * JSON keys for rows, columns and cells. Several constants hold the same string: alignAttrKey
   * and alignKey are both "align", and heightAttrKey and heightKey are both "height". A reader's
   * output can therefore be sent back to the matching applier unchanged.
   */
  public static final String widthKey = "width";
  public static final String widthUnitKey = "widthUnit";
  public static final String heightKey = "height";
  public static final String heightUnitKey = "heightUnit";
  public static final String alignKey = "align";
  public static final String valignKey = "valign";
  public static final String bgcolorKey = "bgcolor";
  public static final String heightAttrKey = "height";
  public static final String heightUnitAttrKey = "heightUnit";
  public static final String alignAttrKey = "align";
  public static final String valignAttrKey = "valign";
  public static final String bgcolorAttrKey = "bgcolor";
  public static final String widthAttrKey = "width";
  public static final String widthUnitAttrKey = "widthUnit";
  public static final String alignTextKey = "align";
  public static final String valignTextKey = "valign";
  public static final String bgcolorTextKey = "bgcolor";

  /**
   * JSON keys for whole-table properties, read by TablePropertiesApplier.doEdit and written by
   * TablePropertiesReader.toJSON. Each length key has a separate unit key, and the applier needs
   * both before it sets that trait.
   */
  public static final String tableWidthKey = "tableWidth";
  public static final String tableWidthUnitKey = "tableWidthUnit";
  public static final String borderWidthKey = "borderWidth";
  public static final String borderWidthUnitKey = "borderWidthUnit";
  public static final String cellPaddingKey = "cellPadding";
  public static final String cellPaddingUnitKey = "cellPaddingUnit";
  public static final String cellSpacingKey = "cellSpacing";
  public static final String cellSpacingUnitKey = "cellSpacingUnit";
  public static final String tableVerticalAlignKey = "tableVerticalAlignment";
  public static final String tableAlignmentKey = "tableAlignment";
  public static final String tableBgColorKey = "tableBGColor";
  public static final String tableBorderColorKey = "tableBorderColor";



  /**
   * Source of the table toolkit, the log and the action registry; every reader, applier and bulk
   * method reaches the document through it.
   */
  private XMLEditorKit editorKit = null;
  /**
   * Supplies the action labels and the undefined-value text.
   */
  private LocaleStrings localizer = null;

  /**
   * Holds "rowspan" and "colspan". Every CellAttributesEdit built in this class receives this list
   * through setSpanAttributes.
   */
  private ArrayList<String> spanAttributes = null;

  /**
   * Cell-level handlers, shared by CellPropertiesReader and CellPropertiesApplier. They stay null
   * until initTraitHandlers runs.
   */
  private LengthTraitHandler cellHeightHandler = null;
  private LengthTraitHandler cellWidthHandler = null;
  private StringTraitHandler cellAlignHandler = null;
  private StringTraitHandler cellValignHandler = null;
  private ColorTraitHandler cellBgColorHandler = null;

  /**
   * Row-level handlers, shared by RowPropertiesReader and RowPropertiesApplier.
   */
  private LengthTraitHandler rowHeightHandler = null;
  private StringTraitHandler rowAlignHandler = null;
  private StringTraitHandler rowValignHandler = null;
  private ColorTraitHandler rowBgColorHandler = null;

  /**
   * Column-level handlers, shared by ColumnPropertiesReader and ColumnPropertiesApplier.
   */
  private LengthTraitHandler columnWidthHandler = null;
  private StringTraitHandler columnAlignHandler = null;
  private StringTraitHandler columnValignHandler = null;
  private ColorTraitHandler columnBgColorHandler = null;

  /**
   * Table-level handlers, shared by TablePropertiesReader and TablePropertiesApplier (and through
   * it TableInsertOperation).
   */
  private LengthTraitHandler tableWidthHandler = null;
  private LengthTraitHandler tableBorderWidthHandler = null;
  private LengthTraitHandler tableCellPaddingHandler = null;
  private LengthTraitHandler tableCellSpacingHandler = null;
  private StringTraitHandler tableAlignHandler = null;
  private ColorTraitHandler tableBgColorHandler = null;
  private ColorTraitHandler tableBorderColorHandler = null;

  /**
   * Set to the localized L_UNDEFINED_VALUE text in initTraitHandlers. Readers store it in place of
   * a value when a handler reports the trait as undefined, for example when the selected cells
   * disagree.
   */
  private String undefinedValueText = "";

  /**
   * Only stores the collaborators and fills the span list. Actions and trait handlers do not exist
   * until installActions is called.
   */
  public TableModule(XMLEditorKit editorKit, LocaleStrings localizer) {
    this.editorKit = editorKit;
    this.localizer = localizer;
    spanAttributes = new ArrayList<String>();
    spanAttributes.add("rowspan");
    spanAttributes.add("colspan");
  }

  /**
   * Trait handlers are created at the end of this method, so readers and appliers must not run
   * before installActions has been called.
   */
  public void installActions() {
    // Each action gets its constant name and a label looked up from the localizer, so the
    // localizer must hold every L_ key used here.
    editorKit.putAction(new MergeCellsActionExt(mergeCellsName, editorKit, localizer.getString("L_MERGE_CELLS")));
    editorKit.putAction(new InsertTableCaptionAction(insertTableCaptionName, editorKit, localizer.getString("L_INSERT_TABLE_CAPTION")));
    editorKit.putAction(new RowPropertiesAction(rowPropertiesName, editorKit, localizer.getString("L_ROW_PROPERTIES")));
    editorKit.putAction(new ColumnPropertiesAction(columnPropertiesName, editorKit, localizer.getString("L_COLUMN_PROPERTIES")));
    editorKit.putAction(new CellPropertiesAction(cellPropertiesName, editorKit, localizer.getString("L_CELL_PROPERTIES")));
    editorKit.putAction(new SplitCellsActionExt(splitCellName, editorKit, localizer.getString("L_SPLIT_CELL_DIALOG")));

    // Caption deletion uses TableToolkit's own action class unchanged, while caption insertion
    // uses the class defined below.
    editorKit.putAction(new TableToolkit.DeleteCaptionAction(deleteTableCaptionName, editorKit, localizer.getString("L_DELETE_TABLE_CAPTION")));

    // Insert-table and table-properties actions are built with containNewLine false; the row,
    // column and cell actions pass true to their base constructors.
    editorKit.putAction(new InsertTableAction(insertTableName, false, editorKit, localizer.getString("L_INSERT_TABLE")));
    editorKit.putAction(new TablePropertiesAction(tablePropertiesName, false, editorKit, localizer.getString("L_TABLE_PROPERTIES")));

    // Runs last, after all actions are registered. The actions touch the handlers only when
    // performed, so no action may fire before this call returns.
    initTraitHandlers();
  }


  /**
   * Builds every trait handler and sets how each length handler stores values. Readers and
   * appliers use these fields directly, so calling this again replaces the handlers they see.
   */
  private void initTraitHandlers() {

    // Table alignment allows only left, right and center; the justify list below is used for
    // cells, rows and columns.
    String[] hAlignValues = new String[] { "left", "right", "center" };
    // Maps the "align" attribute onto the three table values; tableAlignHandler is the only
    // handler that uses it.
    AttributeFormatDescriptor hAlignAttrDescriptor = new AttributeFormatDescriptor(null, "align", hAlignValues);

    String[] hAlignValuesJustify = new String[] { "left", "right", "center", "justify" };
    AttributeFormatDescriptor hAlignAttrDescriptorJustify = new AttributeFormatDescriptor(
        null, "align", hAlignValuesJustify);
    // The same four horizontal values, expressed through the CSS text-align property, so these
    // handlers cover both the attribute form and the style form.
    StyleFormatDescriptor hAlignStyleDescriptor = new StyleFormatDescriptor(null, "text-align", hAlignValuesJustify);

    // Vertical values are shared by the attribute descriptor (valign) and the style descriptor
    // (vertical-align) for cells, rows and columns.
    String[] vAlignValues = new String[] { "top", "middle", "bottom", "baseline" };
    AttributeFormatDescriptor vAlignAttrDescriptor = new AttributeFormatDescriptor(null, "valign", vAlignValues);
    StyleFormatDescriptor vAlignStyleDescriptor = new StyleFormatDescriptor(null, "vertical-align", vAlignValues);


    // Trait Handler for the table cell - region

    cellHeightHandler = new LengthTraitHandler(editorKit, "height", "height", LengthTraitHandler.TYPE_TABLE_CELL);

    // The TYPE_ constant passed to each handler selects which kind of element it targets: cell,
    // row, column or table.
    cellWidthHandler = new LengthTraitHandler(editorKit, "width", "width", LengthTraitHandler.TYPE_TABLE_CELL);

    // Cell alignment accepts justify through both the attribute descriptor and the style
    // descriptor.
    cellAlignHandler = new StringTraitHandler(editorKit, hAlignAttrDescriptorJustify, hAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_CELL);

    cellValignHandler = new StringTraitHandler(editorKit, vAlignAttrDescriptor, vAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_CELL);

    // Color handlers take the attribute name first and the CSS property second, here bgcolor and
    // background-color.
    cellBgColorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", ColorTraitHandler.TYPE_TABLE_CELL);

    // Length handlers across all regions round their values, while the string and color handlers
    // keep their default.
    cellHeightHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
    // Cell width and cell height both use SET_ROUNDED_VALUE, as does every length handler built
    // here.
    cellWidthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);


    // Trait Handler for the table row - region

    rowHeightHandler = new LengthTraitHandler(editorKit, "height", "height", LengthTraitHandler.TYPE_TABLE_ROW);

    // Row align and valign reuse the descriptors that the cell handlers use, so rows offer the
    // same allowed values.
    rowAlignHandler = new StringTraitHandler(editorKit, hAlignAttrDescriptorJustify, hAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_ROW);

    rowValignHandler = new StringTraitHandler(editorKit, vAlignAttrDescriptor, vAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_ROW);

    rowBgColorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", ColorTraitHandler.TYPE_TABLE_ROW);

    // Row height is the only length trait at row level.
    rowHeightHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);


    // Trait Handler for the table column - region

    columnWidthHandler = new LengthTraitHandler(editorKit, "width", "width", LengthTraitHandler.TYPE_TABLE_COLUMN);

    // Column handlers mirror the row handlers, except that they have width instead of height.
    columnAlignHandler = new StringTraitHandler(editorKit, hAlignAttrDescriptorJustify, hAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_COLUMN);

    columnValignHandler = new StringTraitHandler(editorKit, vAlignAttrDescriptor, vAlignStyleDescriptor, StringTraitHandler.TYPE_TABLE_COLUMN);

    columnBgColorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", ColorTraitHandler.TYPE_TABLE_COLUMN);

    // Column width is stored rounded, like the other length traits.
    columnWidthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);


    // Trait Handler for the table - region

    tableWidthHandler = new LengthTraitHandler(editorKit, "width", "width", LengthTraitHandler.TYPE_TABLE);

    // Border, padding and spacing pass null where other length handlers pass a second name, so
    // they are handled through their table attribute alone.
    tableBorderWidthHandler = new LengthTraitHandler(editorKit, "border", null, LengthTraitHandler.TYPE_TABLE);

    tableCellPaddingHandler = new LengthTraitHandler(editorKit, "cellpadding", null, LengthTraitHandler.TYPE_TABLE);

    tableCellSpacingHandler = new LengthTraitHandler(editorKit, "cellspacing", null, LengthTraitHandler.TYPE_TABLE);

    // The null style descriptor leaves table alignment to the align attribute with
    // left/right/center only.
    tableAlignHandler = new StringTraitHandler(editorKit, hAlignAttrDescriptor, null, StringTraitHandler.TYPE_TABLE);

    tableBgColorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", ColorTraitHandler.TYPE_TABLE);

    // Border color pairs the bordercolor attribute with the border-color CSS property.
    tableBorderColorHandler = new ColorTraitHandler(editorKit, "bordercolor", "border-color", ColorTraitHandler.TYPE_TABLE);

    // All four table length handlers are switched to rounded values together.
    tableWidthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
    tableBorderWidthHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
    tableCellPaddingHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);
    tableCellSpacingHandler.setValueSetMethod(LengthTraitHandler.SET_ROUNDED_VALUE);

    // Loaded last, after the handlers exist. Until this runs, readers would emit the field's
    // initial text.
    undefinedValueText = localizer.getString("L_UNDEFINED_VALUE");
  }


  /**
   * Each call builds a fresh reader around the current table toolkit. The result is null when the
   * caret yields no cells or when nothing was collected.
   */
  public JSONObject getCellProperties() {
    CellPropertiesReader reader = new CellPropertiesReader(editorKit.getTableToolkit());
    return reader.toJSON();
  }

  /**
   * Column counterpart. Its reader checks the columns under the caret, not the cells.
   */
  public JSONObject getColumnProperties() {
    ColumnPropertiesReader reader = new ColumnPropertiesReader(editorKit.getTableToolkit());
    return reader.toJSON();
  }

  /**
   * Row counterpart. Its reader checks the cells under the caret, as the cell reader does.
   */
  public JSONObject getRowProperties() {
    RowPropertiesReader reader = new RowPropertiesReader(editorKit.getTableToolkit());
    return reader.toJSON();
  }

  /**
   * Table counterpart. Its reader runs only when the toolkit reports current tables.
   */
  public JSONObject getTableProperties() {
    TablePropertiesReader reader = new TablePropertiesReader(editorKit.getTableToolkit());
    return reader.toJSON();
  }

  /**
   * Dieses Methode liefert die Liste aller Zellen der ausgewaehlten Reihen, nach Zeile angeordnet.
   * JSONObject hat die Form : "0"(Index der Zeile): { "1"(Index der Spalte): { Eigenschaf der zellen}}.
   */
  public JSONObject getSelectedRowsCellAttributes() {
    // The first selected cell decides both the table that is mapped into a TableMatrix and the row
    // index the output keys start from.
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    TableMatrix tableMatrix = new TableMatrix(tableToolkit, tableToolkit.getTableForCell((Node) tableToolkit.getCells().getElementAt(0)));
    ElementList list = tableToolkit.getCells();
    /*Elemente Die wird in JSONObject hinzugefuegt*/
    JSONObject cellsProperties = new JSONObject();
    ElementList rows = tableToolkit.getRows();
    // Starting key. If the selection begins in table row 2 and covers two rows, the outer keys
    // become "2" and "3".
    int rowIndex = tableMatrix.getRowIndex((Node) list.getElementAt(0));
    for (int i = 0; i < rows.getSize(); i++) {
      /*hier werden alle Moeglichen Spalte der Reihe (i) geholt*/
      NodeList cells = ((Node) rows.getElementAt(i)).getChildNodes();
      JSONObject rowsProperties = new JSONObject();
      for (int j = 0; j < cells.getLength(); j++) {
        if (cells.item(j) != null) {
          Node item = cells.item(j);
          JSONObject cellProperties = new JSONObject();
          // If attributesToJson returns null, the empty object is kept so that the cell still gets
          // an index entry.
          if (CaretContentUtils.attributesToJson(item) != null) {
            cellProperties = CaretContentUtils.attributesToJson(item);
          }
          // Records the cell's position as a string, for example "r3_c1" for row key 3 and child
          // position 1.
          cellProperties.put("index", "r" + rowIndex + "_c" + j);
          rowsProperties.put(j + "", cellProperties);
        }
      }
      // Stores the row under its absolute row index. rowIndex then advances by one for each
      // selected row.
      cellsProperties.put(rowIndex + "", rowsProperties);
      rowIndex++;
    }
    return cellsProperties;
  }

  /**
   * liefert en JSONObject  wo die Kolummen aufgelistet sind. Die Reihen und Kolummen werden nach der orginale position in der Tabelle
   * das heisst, das die Reihenanfange Index und  die Kolummenanfang Index dieselbe sind, wie es in der Tabelle ist .
   *
   * @return (D) JSONObject
   */
  public JSONObject getSelectedColumnsCellAttributes() {
    // The first and last selected cells set the column range. A selection from column 1 to column
    // 3 yields the keys "1", "2" and "3".
    TableToolkit tableToolkit = editorKit.getTableToolkit();
    TableMatrix tableMatrix = new TableMatrix(tableToolkit, tableToolkit.getTableForCell((Node) tableToolkit.getCells().getElementAt(0)));
    ElementList list = tableToolkit.getCells();
    JSONObject cellsProperties = new JSONObject();
    int columnFirstIndex = tableMatrix.getColumnIndex((Node) list.getElementAt(0));
    int columnLastIndex = tableMatrix.getColumnIndex((Node) list.getElementAt(list.getSize() - 1));
    for (int i = columnFirstIndex; i <= columnLastIndex; i++) {
      /*hier werden alle Moeglichen Zellen einer Kolumne (i) geholt, wobei null als Ellement beibehalten werden*/
      List<Node> column = tableMatrix.getCellsOfColumn(i);
      JSONObject columnsProperties = new JSONObject();
      // j is the row position in the matrix column. Null entries are skipped, so their keys are
      // missing, but later rows keep their true position numbers.
      for (int j = 0; j < column.size(); j++) {
        if (column.get(j) != null) {
          Node item = column.get(j);
          JSONObject cellProperties = new JSONObject();
          if (CaretContentUtils.attributesToJson(item) != null) {
            cellProperties = CaretContentUtils.attributesToJson(item);
          }
          // The index string puts the row position first and the absolute column second, for
          // example "r0_c2".
          cellProperties.put("index", "r" + j + "_c" + i);
          columnsProperties.put(j + "", cellProperties);
        }
      }
      // Stores the column under its absolute column index, the same key that ColumnsDataApplier
      // looks up.
      cellsProperties.put(i + "", columnsProperties);
    }
    return cellsProperties;
  }

  /**
   * @param rowsProperties (D) JSONObject
   */
  public void setSelectedRowsCellAttributes(JSONObject rowsProperties) {
    // Delegates to RowsDataApplier, which expects the key layout that
    // getSelectedRowsCellAttributes produces.
    new RowsDataApplier(editorKit, rowsProperties).perform();
  }

  /**
   * @param columnsProperties (D) JSONObject
   */
  public void setSelectedColumnsCellAttributes(JSONObject columnsProperties) {
    // Delegates to ColumnsDataApplier, which expects the key layout that
    // getSelectedColumnsCellAttributes produces.
    new ColumnsDataApplier(editorKit, columnsProperties).perform();
  }

  public void removeCurrentRowCellAttributes() {
    // Runs a RemoveRowsOperation against the editor kit; no JSON is involved.
    new RemoveRowsOperation(editorKit).perform();
  }

  public void removeCurrentColumnCellAttributes() {
    // Runs a RemoveColumnsOperation against the editor kit.
    new RemoveColumnsOperation(editorKit).perform();
  }

  /**
   * Dieses Methode liefert ein Array von JSONobjekten mit den Eigenschaften der Zellen (td/th) der Reihe, in der
   * die erste ausgewaehlte Zelle liegt.
   *
   * @return (D) JSONArray oder  null.
   */
  public JSONArray getCurrentRowCellAttributes() {
    // Returns null when there is no editor kit or no selected cell. Otherwise it returns one array
    // entry per td or th in the row of the first selected cell.
    if (editorKit != null) {
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      ElementList cells = tableToolkit.getCells();
      /*es werden die Elemente gesucht*/
      if (cells != null && cells.getSize() > 0) {
        // Only the first selected cell matters, so a selection across several rows still reports a
        // single row.
        NodeList tds = tableToolkit.getRowForCell((Node) cells.getElementAt(0)).getChildNodes();
        /*Elemente Die wird in JSONArray hinzugefuegt*/
        JSONArray cellsProperties = new JSONArray();
        for (int i = 0; i < tds.getLength(); i++) {
          if (tds.item(i) != null) {
            Node item = tds.item(i);
            // Other child nodes of the row are left out, so the array length equals the number of
            // td/th cells, which is the count the setter checks.
            if (item.getNodeName().equals("td") || item.getNodeName().equals("th")) {
              // Uses the array form, attributesToArray, unlike the bulk methods above, which use
              // attributesToJson.
              cellsProperties.put(CaretContentUtils.attributesToArray(item));
            }
          }
        }
        return cellsProperties;
      }
    }
    return null;
  }

  /**
   * das Methode liefert ein Array von JSONobjekten mit den Eigenschaften der Zellen der Kolumne, in der die erste
   * ausgewaehlte Zelle liegt.
   *
   * @return (D) JSONArray oder  null.
   */
  public JSONArray getCurrentColumnCellAttributes() {
    // Returns null unless a non-null first selected cell exists.
    if (editorKit != null) {
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      ElementList itemsList = tableToolkit.getCells();/*es werden die Elemente gesucht*/
      if (itemsList != null && itemsList.getSize() > 0) {
        Node element0 = (Node) itemsList.getElementAt(0);
        if (element0 != null) {
          // The column list may hold null slots. They are skipped below, so the array length
          // equals the number of non-null cells.
          List<Node> column = tableToolkit.getColumnForCell(element0);
         /*Elemente Die wird in JSONArray hinzugefuegt*/
          JSONArray columnProperties = new JSONArray();
          for (int i = 0; i < column.size(); i++) {
            if (column.get(i) != null) {
              columnProperties.put(CaretContentUtils.attributesToArray(column.get(i)));
            }
          }
          return columnProperties;
        }
      }
    }
    return null;
  }

  /**
   * das Methode setzt die Eigenschaften der Zellen der Reihe, in der die erste ausgewaehlte Zelle liegt. Das Array
   * muss ein JSONObjekt fuer jede Zelle der Reihe enthalten.
   *
   * @param firstRowCellsProperties (-D) JSONArray
   */
  public void setCurrentRowCellAttributes(JSONArray firstRowCellsProperties) {
    // Does nothing if the selection is empty or the array is null.
    if (editorKit != null) {
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      ElementList cells = tableToolkit.getCells();
      if (cells != null && firstRowCellsProperties != null && cells.getSize() > 0) {

        // Collects the td/th cells of the row of the first selected cell, in document order, to
        // pair them with the array entries by position.
        NodeList tds = tableToolkit.getRowForCell((Node) cells.getElementAt(0)).getChildNodes();
        List<Node> rowCells = new ArrayList<Node>();
        for (int i = 0; i < tds.getLength(); i++) {
          Node item = tds.item(i);
          if (item != null && (item.getNodeName().equals("td") || item.getNodeName().equals("th"))) {
            rowCells.add(item);
          }
        }

        // The comparison counts only td/th children, matching what the getter exports, so
        // whitespace between cells is not counted.
        if (rowCells.size() == firstRowCellsProperties.length()) {
          for (int i = 0; i < firstRowCellsProperties.length(); i++) {
            // optJSONObject gives null when an entry is not an object, and that null goes to
            // setProperties as it is.
            JSONObject cellProperties = firstRowCellsProperties.optJSONObject(i);

            // Each cell gets its own CellAttributesEdit, run with perform() rather than
            // performEditOperation().
            CellAttributesEdit cellEdit = new CellAttributesEdit(editorKit);
            cellEdit.setNode(rowCells.get(i));
            cellEdit.setSpanAttributes(spanAttributes);
            cellEdit.setProperties(cellProperties);
            cellEdit.perform();
          }
        }
      }
    }
  }

  /**
   * das Methode setzt die Eigenschaften der Zellen der Kolumne, in der die erste ausgewaehlte Zelle liegt. Das Array
   * muss ein JSONObjekt fuer jede Zelle der Kolumne enthalten.
   *
   * @param firstColumnCellsProperties (-D) JSONArray
   */
  public void setCurrentColumnCellAttributes(JSONArray firstColumnCellsProperties) {
    // Same pattern as the row setter, but for the column of the first selected cell.
    if (editorKit != null) {
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      ElementList cells = tableToolkit.getCells();
      if (cells != null && firstColumnCellsProperties != null && cells.getSize() > 0) {
        // Null slots are dropped so that array position i maps to the i-th existing cell.
        List<Node> allColumn = tableToolkit.getColumnForCell((Node) cells.getElementAt(0));
        List<Node> column = new ArrayList<Node>();
        for (int i = 0; i < allColumn.size(); i++) {
          if (allColumn.get(i) != null) {
            column.add(allColumn.get(i));
          }
        }

        // The array length must match the number of non-null cells in the column, or the call
        // does nothing.
        if (column.size() == firstColumnCellsProperties.length()) {
          for (int i = 0; i < firstColumnCellsProperties.length(); i++) {
            // Entry i applies to the i-th non-null cell, counted from the top of the column.
            JSONObject cellProperties = firstColumnCellsProperties.optJSONObject(i);
            CellAttributesEdit cellEdit = new CellAttributesEdit(editorKit);
            cellEdit.setNode(column.get(i));
            cellEdit.setSpanAttributes(spanAttributes);
            cellEdit.setProperties(cellProperties);
            cellEdit.perform();
          }
        }
      }
    }
  }

  /**
   * Inserts a new table described by the JSON in the action command. One TableInsertOperation is
   * built here and reused for every invocation.
   */
  public class InsertTableAction extends InsertionAction {

    private JSONObject pendingJson = null;
    private TableInsertOperation tableInsertOperation = null;

    public InsertTableAction(String name, boolean containNewLine, XMLEditorKit editorKit, String label) {
      super(name, containNewLine, editorKit, label);
      tableInsertOperation = new TableInsertOperation(editorKit);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        // Malformed JSON goes to the catch block, which prints the stack trace; no table is
        // inserted in that case.
        pendingJson = new JSONObject(e.getActionCommand());
        // The recorder is reset from the change toolkit before each run, because the operation
        // object is reused.
        tableInsertOperation.setRecorderByChangeToolkit();
        tableInsertOperation.setJson(pendingJson);
        tableInsertOperation.perform();

      } catch (JSONException ex) {
        ex.printStackTrace();
      } finally {
        // Cleared in every case, so pendingJson holds a value only while the action is running.
        pendingJson = null;
      }
    }
  }


  /**
   * Inserts a new table and then applies the table properties from the same JSON to it, within a
   * single operation.
   */
  public class TableInsertOperation extends TablePropertiesApplier {

    public TableInsertOperation(XMLEditorKit editorKit) {
      super(editorKit);
    }

    @Override
    public void performEditOperation() {
      // createTable must run first: it inserts the table and stores it through setElements, and
      // doEdit then applies the table traits in the same operation.
      createTable();
      doEdit();
    }

    private void createTable() {
      try {
        // Both counts default to 1. A count that does not parse is logged at finer level and its
        // default is kept, so {"tableRows":"3","tableColumns":"x"} gives 3 rows and 1 column.
        int tableRowsValue = 1;
        int tableColumnsValue = 1;

        if (json.has("tableRows")) {
          try {
            tableRowsValue = Integer.parseInt(json.getString("tableRows"));
          } catch (NumberFormatException nfe) {
          TableModule.this.editorKit.getLog().finer(nfe.toString());

          }
        }
        if (json.has("tableColumns")) {
          try {
            tableColumnsValue = Integer.parseInt(json.getString("tableColumns"));
          } catch (NumberFormatException nfe) {
            TableModule.this.editorKit.getLog().finer(nfe.toString());
          }
        }
        // Columns are passed before rows, and each new cell gets a non-breaking space as content.
        Element table = getTableToolkit().createDefaultTable(tableColumnsValue, tableRowsValue, StringToolkit.STRING_NBSP);
        // If no table was created, nothing is inserted and the element list is left untouched.
        if (table != null) {
          Insertion insertion = new Insertion(getEditorKit());
          // Shares this operation's recorder, so the insertion is recorded together with the
          // property changes.
          insertion.setRecorder(getRecorder());
          insertion.setNode(table);
          insertion.setPresentationName("Table Insertion");
          insertion.setApplyInlineFormats(true);
          // performEditOperation runs the insertion inside this operation instead of starting a
          // separate one.
          insertion.performEditOperation();
          HashSet nodeSet = new HashSet();
          nodeSet.add(table);
          // Sets the elements to the new table alone, paired with the selection descriptor of the
          // current cells.
          setElements(new DefaultElementList(nodeSet, getTableToolkit().getCells().getSelectionDescriptor()));
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Applies table-level traits from json. Each length trait needs its value key and its unit key;
   * align and the two colors need one key each.
   */
  public class TablePropertiesApplier extends TraitEditOperation {

    public TablePropertiesApplier(XMLEditorKit editorKit) {
      super(editorKit);
    }

    @Override
    public void doEdit() {
      try {
        // A null or empty object leaves the table unchanged.
        if (json != null && json.length() > 0) {

          // A reader that found the width undefined writes only tableWidth, with no unit, so
          // feeding its output back skips the width here.
          if (json.has(tableWidthKey) && json.has(tableWidthUnitKey)) {
            setLengthTrait(json.getString(tableWidthKey), json.getString(tableWidthUnitKey), tableWidthHandler);
          }

          if (json.has(borderWidthKey) && json.has(borderWidthUnitKey)) {
            setLengthTrait(json.getString(borderWidthKey), json.getString(borderWidthUnitKey), tableBorderWidthHandler);
          }

          if (json.has(tableAlignmentKey)) {
            setStringTrait(json.getString(tableAlignmentKey), tableAlignHandler);
          }

          if (json.has(tableBgColorKey)) {
            setColorTrait(json.getString(tableBgColorKey), tableBgColorHandler);
          }

          if (json.has(tableBorderColorKey)) {
            setColorTrait(json.getString(tableBorderColorKey), tableBorderColorHandler);
          }

          if (json.has(cellPaddingKey) && json.has(cellPaddingUnitKey)) {
            setLengthTrait(json.getString(cellPaddingKey), json.getString(cellPaddingUnitKey), tableCellPaddingHandler);
          }

          if (json.has(cellSpacingKey) && json.has(cellSpacingUnitKey)) {
            setLengthTrait(json.getString(cellSpacingKey), json.getString(cellSpacingUnitKey), tableCellSpacingHandler);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Inserts a caption into one table, found either from the selection or from the caret.
   */
  public static class InsertTableCaptionAction extends InsertionAction {

    public InsertTableCaptionAction(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      TableToolkit toolKit = getTableToolkit();
      Node tableNode = null;
      BoundaryPoint position = null;
      // With a selection, exactly one table must be collected; the caption is then placed at
      // offset 0 of that table's first cell. With zero tables or more than one, nothing happens.
      if (caret.hasSelection()) {
        ArrayList tables = new ArrayList();
        toolKit.collectTables(caret.getSelectionList(), tables);
        if (tables.size() == 1) {
          tableNode = (Node) tables.get(0);
          Node firstCell = toolKit.getFirstCellOfTable(tableNode);
          position = new BoundaryPoint(firstCell, 0);
        }
      } else if (caret.hasDot()) {
        position = caret.getDot();
        tableNode = toolKit.getTable(position, 0);
      }
      // Only proceeds when a table was found. In any other case the action ends without an edit.
      if (tableNode != null) {
        Element caption = toolKit.createDefaultTableCaption(StringToolkit.STRING_NBSP, tableNode);
        Insertion insertion = new Insertion(getEditorKit());
        insertion.setRecorderByChangeToolkit();
        insertion.setNode(caption);
        insertion.setPosition(position);
        // Caret update mode FIRST_EDITABLE is passed to the insertion after the caption is created.
        insertion.setCaretUpdate(InsertionCaretUpdate.FIRST_EDITABLE);
        insertion.setApplyInlineFormats(true);
        insertion.perform();
      }
    }
  }

  /**
   * Parses the command JSON and runs the shared TablePropertiesApplier on the current table
   * selection.
   */
  public class TablePropertiesAction extends DefaultXMLAction {

    private JSONObject pendingJson = null;
    private TablePropertiesApplier tablePropertiesApplier = null;

    public TablePropertiesAction(String name, boolean containNewLine, XMLEditorKit editorKit, String label) {
      super(name, containNewLine, editorKit, label, 39);
      tablePropertiesApplier = new TablePropertiesApplier(editorKit);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        pendingJson = new JSONObject(e.getActionCommand());
        // The applier is built once in the constructor and receives a new json on each call.
        tablePropertiesApplier.setJson(pendingJson);
        tablePropertiesApplier.perform();

      } catch (JSONException ex) {
        ex.printStackTrace();
      } finally {
        pendingJson = null;
      }
    }
  }

  /**
   * Applies row height (which needs both the value key and the unit key), align, valign and
   * bgcolor to the selected rows.
   */
  public class RowPropertiesApplier extends TraitEditOperation {

    public RowPropertiesApplier(XMLEditorKit editorKit) {
      super(editorKit);
    }

    @Override
    public void doEdit() {
      try {
        // Keys that are missing are skipped, so a partial object changes only the traits it names.
        if (json != null && json.length() > 0) {
          if (json.has(heightKey) && json.has(heightUnitKey)) {
            setLengthTrait(json.getString(heightKey), json.getString(heightUnitKey), rowHeightHandler);
          }

          if (json.has(alignKey)) {
            setStringTrait(json.getString(alignKey), rowAlignHandler);
          }

          if (json.has(valignKey)) {
            setStringTrait(json.getString(valignKey), rowValignHandler);
          }

          if (json.has(bgcolorKey)) {
            setColorTrait(json.getString(bgcolorKey), rowBgColorHandler);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Parses the command JSON and runs its RowPropertiesApplier; a JSONException during parsing is
   * printed and nothing is applied.
   */
  public class RowPropertiesAction extends DefaultXMLAction {

    private RowPropertiesApplier rowPropertiesApplier = null;

    private JSONObject pendingJson = null;

    public RowPropertiesAction(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label, 39);
      rowPropertiesApplier = new RowPropertiesApplier(editorKit);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        pendingJson = new JSONObject(e.getActionCommand());
        rowPropertiesApplier.setJson(pendingJson);
        rowPropertiesApplier.perform();

      } catch (JSONException ex) {
        ex.printStackTrace();
      } finally {
        pendingJson = null;
      }
    }
  }

  /**
   * Collects the row traits as JSON, but only when the caret yields cells.
   */
  public class RowPropertiesReader {

    TableToolkit toolkit = null;

    public RowPropertiesReader(TableToolkit toolkit) {
      this.toolkit = toolkit;
    }

    public JSONObject toJSON() {
      // With no cells under the caret, the method returns null without touching any handler.
      if (!toolkit.getCellsByCaret().isEmpty()) {
        JSONObject result = new JSONObject();
        LengthTraitHandler.LengthTraitValue lengthTraitValue = null;

        // Each handler is refreshed with updateElementsByType immediately before getValue, so the
        // value reflects the current selection.
        rowHeightHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) rowHeightHandler.getValue();
        // A null value leaves the key out; an undefined value stores the undefined text with no
        // unit key.
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            // The float is boxed with Float.valueOf before being stored, and the unit is written
            // under a separate key.
            result.put(heightKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(heightUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(heightKey, undefinedValueText);
          }
        }

        rowAlignHandler.updateElementsByType();
        StringTraitHandler.StringTraitValue stringTraitValue = (StringTraitHandler.StringTraitValue) rowAlignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(alignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(alignAttrKey, undefinedValueText);
          }
        }
        // Allowed values are added after the value, whatever the outcome of the value branch, so
        // the front end can offer choices even when the current value is undefined.
        result.put("rowAlignAllowedValues", rowAlignHandler.getAllowedValues());

        rowValignHandler.updateElementsByType();
        stringTraitValue = (StringTraitHandler.StringTraitValue) rowValignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(valignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(valignAttrKey, undefinedValueText);
          }
        }
        result.put("rowValignAllowedValues", rowValignHandler.getAllowedValues());

        rowBgColorHandler.updateElementsByType();
        ColorTraitHandler.ColorTraitValue colorTraitValue = (ColorTraitHandler.ColorTraitValue) rowBgColorHandler.getValue();
        if (colorTraitValue != null) {
          if (!colorTraitValue.isUndefined()) {
            result.put(bgcolorAttrKey, colorTraitValue.getValue());
          } else {
            result.put(bgcolorAttrKey, undefinedValueText);
          }
        }

        // Returns null for an empty result, so callers get null both for no cells and for no
        // values.
        if (result.length() > 0) {
          return result;
        } else {
          return null;
        }
      } else {
        return null;
      }

    }
  }

  /**
   * Parses the command JSON and runs its ColumnPropertiesApplier on the current columns.
   */
  public class ColumnPropertiesAction extends DefaultXMLAction {

    private JSONObject pendingJson = null;
    private ColumnPropertiesApplier columnPropertiesApplier = null;


    public ColumnPropertiesAction(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label, 39);
      columnPropertiesApplier = new ColumnPropertiesApplier(editorKit);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        pendingJson = new JSONObject(e.getActionCommand());
        columnPropertiesApplier.setJson(pendingJson);
        columnPropertiesApplier.perform();

      } catch (JSONException ex) {
        ex.printStackTrace();
      } finally {
        pendingJson = null;
      }
    }
  }

  /**
   * Collects the column traits as JSON, gated on the columns under the caret.
   */
  public class ColumnPropertiesReader {

    private TableToolkit toolkit = null;

    private ColumnPropertiesReader(TableToolkit toolkit) {
      this.toolkit = toolkit;
    }

    public JSONObject toJSON() {
      // Uses getColumnsByCaret rather than getCellsByCaret, unlike the row and cell readers.
      if (!toolkit.getColumnsByCaret().isEmpty()) {

        JSONObject result = new JSONObject();
        LengthTraitHandler.LengthTraitValue lengthTraitValue = null;

        // Column width gets the same defined / undefined / null treatment as the other length
        // traits.
        columnWidthHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) columnWidthHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            result.put(widthKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(widthUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(widthKey, undefinedValueText);
          }
        }


        columnAlignHandler.updateElementsByType();
        StringTraitHandler.StringTraitValue stringTraitValue = (StringTraitHandler.StringTraitValue) columnAlignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(alignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(alignAttrKey, undefinedValueText);
          }
        }
        // Stored under the column-specific key columnAlignAllowedValues, so the row and column
        // outputs use different key names.
        result.put("columnAlignAllowedValues", columnAlignHandler.getAllowedValues());

        columnValignHandler.updateElementsByType();
        stringTraitValue = (StringTraitHandler.StringTraitValue) columnValignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(valignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(valignAttrKey, undefinedValueText);
          }
        }
        // The valign choices go under columnValignAllowedValues.
        result.put("columnValignAllowedValues", columnValignHandler.getAllowedValues());

        columnBgColorHandler.updateElementsByType();
        ColorTraitHandler.ColorTraitValue colorTraitValue = (ColorTraitHandler.ColorTraitValue) columnBgColorHandler.getValue();
        if (colorTraitValue != null) {
          if (!colorTraitValue.isUndefined()) {
            result.put(bgcolorAttrKey, colorTraitValue.getValue());
          } else {
            result.put(bgcolorAttrKey, undefinedValueText);
          }
        }


        // Null for an empty result, as in the other readers.
        if (result.length() > 0) {
          return result;
        } else {
          return null;
        }

      } else {
        return null;
      }

    }
  }

  /**
   * Applies column width (value plus unit), align, valign and bgcolor to the selected columns.
   */
  public class ColumnPropertiesApplier extends TraitEditOperation {

    public ColumnPropertiesApplier(XMLEditorKit editorKit) {
      super(editorKit);
    }

    @Override
    public void doEdit() {
      try {

        // Null or empty json is a no-op, and each trait is applied only if its key is present.
        if (json != null && json.length() > 0) {

          if (json.has(widthKey) && json.has(widthUnitKey)) {
            setLengthTrait(json.getString(widthKey), json.getString(widthUnitKey), columnWidthHandler);
          }

          if (json.has(alignKey)) {
            setStringTrait(json.getString(alignKey), columnAlignHandler);
          }

          if (json.has(valignKey)) {
            setStringTrait(json.getString(valignKey), columnValignHandler);

          }

          if (json.has(bgcolorKey)) {
            setColorTrait(json.getString(bgcolorKey), columnBgColorHandler);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Applies cell width and height (each needing value plus unit), align, valign and bgcolor to the
   * selected cells.
   */
  private class CellPropertiesApplier extends TraitEditOperation {

    public CellPropertiesApplier(XMLEditorKit editorKit) {
      super(editorKit);
    }

    @Override
    public void doEdit() {
      try {
        // Keys are checked independently, so {"align":"center"} changes alignment only.
        if (json != null && json.length() > 0) {
          if (json.has(widthKey) && json.has(widthUnitKey)) {
            setLengthTrait(json.getString(widthKey), json.getString(widthUnitKey), cellWidthHandler);
          }

          if (json.has(heightKey) && json.has(heightUnitKey)) {
            setLengthTrait(json.getString(heightKey), json.getString(heightUnitKey), cellHeightHandler);
          }

          if (json.has(alignKey)) {
            setStringTrait(json.getString(alignKey), cellAlignHandler);
          }

          if (json.has(valignKey)) {
            setStringTrait(json.getString(valignKey), cellValignHandler);
          }

          if (json.has(bgcolorKey)) {
            setColorTrait(json.getString(bgcolorKey), cellBgColorHandler);
          }
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Collects the cell traits as JSON, but only when the caret yields cells.
   */
  private class CellPropertiesReader {

    TableToolkit toolkit = null;

    private CellPropertiesReader(TableToolkit toolkit) {
      this.toolkit = toolkit;
    }

    private JSONObject toJSON() {
      if (!toolkit.getCellsByCaret().isEmpty()) {
        JSONObject result = new JSONObject();
        LengthTraitHandler.LengthTraitValue lengthTraitValue = null;

        // Width is read before height, and each one carries its own unit key when defined.
        cellWidthHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) cellWidthHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            result.put(widthKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(widthUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(widthKey, undefinedValueText);
          }
        }

        cellHeightHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) cellHeightHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            result.put(heightKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(heightUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(heightKey, undefinedValueText);
          }
        }

        cellAlignHandler.updateElementsByType();
        StringTraitHandler.StringTraitValue stringTraitValue = (StringTraitHandler.StringTraitValue) cellAlignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(alignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(alignAttrKey, undefinedValueText);
          }
        }
        // Builds the key from alignKey, giving "alignAllowedValues", unlike the prefixed keys the
        // row and column readers use.
        result.put(alignKey + "AllowedValues", cellAlignHandler.getAllowedValues());

        cellValignHandler.updateElementsByType();
        stringTraitValue = (StringTraitHandler.StringTraitValue) cellValignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(valignAttrKey, stringTraitValue.getValue());
          } else {
            result.put(valignAttrKey, undefinedValueText);
          }
        }
        // Builds "valignAllowedValues" in the same way.
        result.put(valignKey + "AllowedValues", cellValignHandler.getAllowedValues());

        cellBgColorHandler.updateElementsByType();
        ColorTraitHandler.ColorTraitValue colorTraitValue = (ColorTraitHandler.ColorTraitValue) cellBgColorHandler.getValue();
        if (colorTraitValue != null) {
          if (!colorTraitValue.isUndefined()) {
            result.put(bgcolorAttrKey, colorTraitValue.getValue());
          } else {
            result.put(bgcolorAttrKey, undefinedValueText);
          }
        }

        // Returns null when no trait produced a key.
        if (result.length() > 0) {
          return result;
        } else {
          return null;
        }

      } else {
        return null;
      }

    }
  }

  /**
   * Parses the command JSON and runs its CellPropertiesApplier on the selected cells.
   */
  public class CellPropertiesAction extends DefaultXMLAction {

    private JSONObject pendingJson = null;

    private CellPropertiesApplier cellPropertiesApplier = null;

    public CellPropertiesAction(String name, XMLEditorKit editorKit, String label) {
      super(name, true, editorKit, label, 39);
      cellPropertiesApplier = new CellPropertiesApplier(editorKit);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent e) {
      try {
        pendingJson = new JSONObject(e.getActionCommand());
        cellPropertiesApplier.setJson(pendingJson);
        cellPropertiesApplier.perform();

      } catch (JSONException ex) {
        ex.printStackTrace();
      } finally {
        pendingJson = null;
      }
    }
  }

  /**
   * Collects the table traits as JSON, but only when the toolkit reports current tables.
   */
  public class TablePropertiesReader {

    private TableToolkit toolkit = null;

    private TablePropertiesReader(TableToolkit toolkit) {
      this.toolkit = toolkit;
    }

    public JSONObject toJSON() {
      // With no current table, the method returns null and no handler is refreshed.
      if (!toolkit.getCurrentTables().isEmpty()) {
        JSONObject result = new JSONObject();
        LengthTraitHandler.LengthTraitValue lengthTraitValue = null;

        tableWidthHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) tableWidthHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            // Defined width is stored as tableWidth with its unit; an undefined width stores only
            // tableWidth with the undefined text.
            result.put(tableWidthKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(tableWidthUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(tableWidthKey, undefinedValueText);
          }
        }

        tableCellPaddingHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) tableCellPaddingHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            // Padding, spacing and border width use the same keys that TablePropertiesApplier
            // reads, so the output can be fed straight back.
            result.put(cellPaddingKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(cellPaddingUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(cellPaddingKey, undefinedValueText);
          }
        }


        tableCellSpacingHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) tableCellSpacingHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            result.put(cellSpacingKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(cellSpacingUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(cellSpacingKey, undefinedValueText);
          }
        }



        tableAlignHandler.updateElementsByType();
        StringTraitHandler.StringTraitValue stringTraitValue = (StringTraitHandler.StringTraitValue) tableAlignHandler.getValue();
        if (stringTraitValue != null) {
          if (!stringTraitValue.isUndefined()) {
            result.put(tableAlignmentKey, stringTraitValue.getValue());
          } else {
            result.put(tableAlignmentKey, undefinedValueText);
          }
        }
        // Allowed table alignments come from the three-value descriptor, so they never include
        // justify.
        result.put("tableAlignAllowedValues", tableAlignHandler.getAllowedValues());

        tableBgColorHandler.updateElementsByType();
        ColorTraitHandler.ColorTraitValue colorTraitValue = (ColorTraitHandler.ColorTraitValue) tableBgColorHandler.getValue();
        if (colorTraitValue != null) {
          if (!colorTraitValue.isUndefined()) {
            result.put(tableBgColorKey, colorTraitValue.getValue());
          } else {
            result.put(tableBgColorKey, undefinedValueText);
          }
        }

        // Border width is read after the background color but follows the same length pattern.
        tableBorderWidthHandler.updateElementsByType();
        lengthTraitValue = (LengthTraitHandler.LengthTraitValue) tableBorderWidthHandler.getValue();
        if (lengthTraitValue != null) {
          if (!lengthTraitValue.isUndefined()) {
            result.put(borderWidthKey, Float.valueOf(lengthTraitValue.getValue()));
            result.put(borderWidthUnitKey, lengthTraitValue.getUnitString());
          } else {
            result.put(borderWidthKey, undefinedValueText);
          }
        }

        // Border color is the last trait read. An undefined value stores the undefined text under
        // tableBorderColor.
        tableBorderColorHandler.updateElementsByType();
        colorTraitValue = (ColorTraitHandler.ColorTraitValue) tableBorderColorHandler.getValue();
        if (colorTraitValue != null) {
          if (!colorTraitValue.isUndefined()) {
            result.put(tableBorderColorKey, colorTraitValue.getValue());
          } else {
            result.put(tableBorderColorKey, undefinedValueText);
          }
        }

        // Null when nothing was collected, as in the other readers.
        if (result.length() > 0) {
          return result;
        } else {
          return null;
        }

      } else {
        return null;
      }

    }
  }

   /**
    * Merge action whose ifNotMerged hook is overridden with an empty body, so this subclass adds
    * nothing in that case.
    */
   public static class MergeCellsActionExt extends TableToolkit.MergeCellsAction {

    public MergeCellsActionExt(String name, XMLEditorKit editorKit, String label) {
      super(name, editorKit, label);
    }

    @Override
    public void ifNotMerged(ActionEvent e) {
    }
  }


  /**
   * Applies per-cell properties from getSelectedRowsCellAttributes output back onto the selected rows as one edit
   * operation.
   */
  private class RowsDataApplier extends EditOperation {
    /**
     * This field shadows the outer editorKit; the nested class works only through the kit passed
     * to its constructor.
     */
    private XMLEditorKit editorKit = null;
    JSONObject rowsProperty = null;

    public RowsDataApplier(XMLEditorKit editorKit, JSONObject rowsProperty) {
      super(editorKit);
      this.editorKit = editorKit;
      this.rowsProperty = rowsProperty;
    }

    @Override
    public void performEditOperation() {
      // Maps each selected row to the object stored under its absolute row index.
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      ElementList rows = tableToolkit.getRows();
      /*es werden die Anzahl der aktuellen Reihen mit der Anzahl der gespeicherten Reihen verglichen*/
      if (rowsProperty.length() == rows.getSize()) {
        // Rows are keyed by absolute table row index, so the first selected cell's row index is
        // the offset that maps the selection's row i to key i + rowIndex, matching the keys
        // written by getSelectedRowsCellAttributes.
        TableMatrix tableMatrix = new TableMatrix(tableToolkit, tableToolkit.getTableForCell((Node) tableToolkit.getCells().getElementAt(0)));
        int rowIndex = tableMatrix.getRowIndex((Node) tableToolkit.getCells().getElementAt(0));
        try {
          for (int i = 0; i < rows.getSize(); i++) {
            NodeList cells = ((Node) rows.getElementAt(i)).getChildNodes();
            // getJSONObject throws if a row key is missing. The catch block then prints the error
            // and skips the remaining rows, while cells already edited keep their changes.
            JSONObject rowItems = rowsProperty.getJSONObject(i + rowIndex + "");
            for (int j = 0; j < cells.getLength(); j++) {
              if (cells.item(j) != null) {
                Node item = cells.item(j);
                if (item != null) {
                  // Inner keys are child-node positions, as produced by
                  // getSelectedRowsCellAttributes; optJSONObject yields null when a position has
                  // no entry.
                  JSONObject colItems = rowItems.optJSONObject(j + "");
                  CellAttributesEdit cellEdit = new CellAttributesEdit(editorKit);
                  cellEdit.setNode(item);
                  cellEdit.setSpanAttributes(spanAttributes);
                  cellEdit.setProperties(colItems);
                  // performEditOperation runs each cell edit inside this operation, so the whole
                  // row update forms a single edit.
                  cellEdit.performEditOperation();
                }
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }

    }
  }

  /**
   * Applies per-cell properties from getSelectedColumnsCellAttributes output back onto the selected column range.
   */
  private class ColumnsDataApplier extends EditOperation {
    private XMLEditorKit editorKit = null;
    JSONObject columnsProperty = null;

    public ColumnsDataApplier(XMLEditorKit editorKit, JSONObject columnsProperty) {
      super(editorKit);
      this.editorKit = editorKit;
      this.columnsProperty = columnsProperty;
    }

    @Override
    public void performEditOperation() {
      // The first and last selected cells define the column range, and the same matrix then
      // supplies each column's cells.
      TableToolkit tableToolkit = editorKit.getTableToolkit();
      TableMatrix tableMatrix = new TableMatrix(tableToolkit, tableToolkit.getTableForCell((Node) tableToolkit.getCells().getElementAt(0)));
      ElementList list = tableToolkit.getCells();
      int columnFirstIndex = tableMatrix.getColumnIndex((Node) list.getElementAt(0));
      int columnLastIndex = tableMatrix.getColumnIndex((Node) list.getElementAt(list.getSize() - 1));
     /*es werden die Anzahl der aktuellen Kolummen mit der Anzahl der gespeicherten Kolummen verglichen*/
      if (columnsProperty.length() == columnLastIndex - columnFirstIndex + 1) {
        try {
          for (int i = columnFirstIndex; i <= columnLastIndex; i++) {
            List<Node> column = tableMatrix.getCellsOfColumn(i);
            // Column keys are absolute column indexes as produced by getSelectedColumnsCellAttributes, not offsets
            // from the first selected column.
            JSONObject columnsItems = columnsProperty.getJSONObject(i + "");
            // j is the row position within the matrix column. Null slots are skipped, and their
            // keys are not looked up.
            for (int j = 0; j < column.size(); j++) {
              if (column.get(j) != null) {
                Node item = column.get(j);
                if (item != null) {
                  // optJSONObject gives null when a row position has no entry; that null is passed
                  // to setProperties.
                  JSONObject rowsItems = columnsItems.optJSONObject(j + "");
                  CellAttributesEdit cellEdit = new CellAttributesEdit(editorKit);
                  cellEdit.setNode(item);
                  cellEdit.setSpanAttributes(spanAttributes);
                  cellEdit.setProperties(rowsItems);
                  // Each cell edit runs inside this operation, so the whole column update is
                  // recorded as one change.
                  cellEdit.performEditOperation();
                }
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

    }
  }
}
