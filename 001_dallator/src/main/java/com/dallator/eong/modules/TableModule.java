/*
 * Connects table editing in an XHTML editor kit to JSON property objects. Reader classes refresh
 * shared attribute objects and collect the current cell, row, column or table values into a
 * JSONObject. Action classes parse a JSON action command and pass it to AttributeEditor
 * subclasses, which write each value back through the same attribute objects. Those attribute
 * objects live in TableModule fields that initAttributes fills at the end of registerActions.
 * Until then they are null, so registerActions must run before any getXxxProperties call or any
 * properties action is performed.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.attributes.ChoiceAttribute;
import com.dallator.edf.attributes.ColorAttribute;
import com.dallator.edf.attributes.LengthAttribute;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementEdit;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.dialog.SplitCellsActionExt;
import com.dallator.eong.localization.LocalizedStrings;
import com.dallator.eong.modules.editing.AttributeEditor;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.TextSearch;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The inner classes that are not static read this instance's attribute fields. So they must be
 * created through a TableModule instance, and they see whatever initAttributes last stored.
 */
public class TableModule {

   /**
    * Receives every action registered below and supplies the table toolkit that each reader
    * queries for cells, columns and tables.
    */
   private XHTMLEditorKit editorKit = null;

   private LocalizedStrings resources = null;

   /**
    * Cell-level attributes, all built with one shared scope code. CellPropertiesReader reads them
    * and CellPropertiesApplier writes them.
    */
   private LengthAttribute heightAttr = null;
   private LengthAttribute widthAttr = null;
   private ChoiceAttribute alignAttr = null;
   private ChoiceAttribute valignAttr = null;
   private ColorAttribute bgColorAttr = null;

   /**
    * Row-level attributes, built with their own scope code. RowPropertiesReader reads them and
    * RowPropertiesApplier writes them.
    */
   private LengthAttribute rowHeightAttr = null;
   private ChoiceAttribute rowAlignAttr = null;
   private ChoiceAttribute rowValignAttr = null;
   private ColorAttribute rowBgColorAttr = null;

   /**
    * Column-level attributes, read by ColumnPropertiesReader and written by
    * ColumnPropertiesApplier.
    */
   private LengthAttribute columnWidthAttr = null;
   private ChoiceAttribute columnAlignAttr = null;
   private ChoiceAttribute columnValignAttr = null;
   private ColorAttribute columnBgColorAttr = null;

   /**
    * Table-level attributes, shared by TablePropertiesReader, TablePropertiesApplier and
    * TableInserter, which reuses the applier's logic.
    */
   private LengthAttribute tableWidthAttr = null;
   private LengthAttribute borderWidthAttr = null;
   private LengthAttribute cellPaddingAttr = null;
   private LengthAttribute cellSpacingAttr = null;
   private ChoiceAttribute tableAlignAttr = null;
   private ColorAttribute tableBgColorAttr = null;
   private ColorAttribute tableBorderColorAttr = null;

   /**
    * Stays empty until initAttributes loads the localized text. A reader puts this text under a
    * value key when its attribute is unset, and then writes no unit key.
    */
   private String undefinedValueText = "";

   /**
    * registerActions stores each action in the editor kit under one of these names.
    */
   public static final String MERGE_CELLS_ACTION = "merge-cells";
   public static final String INSERT_TABLE_CAPTION_ACTION = "insert-table-caption";
   public static final String ROW_PROPERTIES_ACTION = "row-properties";
   public static final String COLUMN_PROPERTIES_ACTION = "column-properties";
   public static final String CELL_PROPERTIES_ACTION = "cell-properties";
   public static final String SPLIT_CELL_ACTION = "split-cell";
   public static final String DELETE_TABLE_CAPTION_ACTION = "delete-table-caption";
   public static final String INSERT_TABLE_ACTION = "insert-table";
   public static final String TABLE_PROPERTIES_ACTION = "table-properties";

   /**
    * JSON keys for cell properties. Row and column keys use the same strings, so "width" or
    * "align" only has meaning relative to the reader or applier that handles the object.
    */
   public static final String CELL_WIDTH = "width";
   public static final String CELL_WIDTH_UNIT = "widthUnit";
   public static final String CELL_HEIGHT = "height";
   public static final String CELL_HEIGHT_UNIT = "heightUnit";
   public static final String CELL_ALIGN = "align";
   public static final String CELL_VALIGN = "valign";
   public static final String CELL_BGCOLOR = "bgcolor";


   public static final String ROW_HEIGHT = "height";
   public static final String ROW_HEIGHT_UNIT = "heightUnit";
   public static final String ROW_ALIGN = "align";
   public static final String ROW_VALIGN = "valign";
   public static final String ROW_BGCOLOR = "bgcolor";

   public static final String COLUMN_WIDTH = "width";
   public static final String COLUMN_WIDTH_UNIT = "widthUnit";
   public static final String COLUMN_ALIGN = "align";
   public static final String COLUMN_VALIGN = "valign";
   public static final String COLUMN_BGCOLOR = "bgcolor";

   /**
    * Table keys are distinct strings, so a table property object cannot be mistaken for a cell,
    * row or column one.
    */
   public static final String TABLE_WIDTH = "tableWidth";
   public static final String TABLE_WIDTH_UNIT = "tableWidthUnit";
   public static final String BORDER_WIDTH = "borderWidth";
   public static final String BORDER_WIDTH_UNIT = "borderWidthUnit";
   public static final String CELL_PADDING = "cellPadding";
   public static final String CELL_PADDING_UNIT = "cellPaddingUnit";
   public static final String CELL_SPACING = "cellSpacing";
   public static final String CELL_SPACING_UNIT = "cellSpacingUnit";
   public static final String TABLE_VALIGN = "tableVerticalAlignment";
   public static final String TABLE_ALIGN = "tableAlignment";
   public static final String TABLE_BGCOLOR = "tableBGColor";
   public static final String TABLE_BORDER_COLOR = "tableBorderColor";

   /**
    * Only stores its collaborators. The attribute fields stay null until registerActions calls
    * initAttributes.
    */
   public TableModule(XHTMLEditorKit editorKit, LocalizedStrings resources) {
      super();
      this.editorKit = editorKit;
      this.resources = resources;
   }

   /**
    * Builds each action with a localized display name and puts it into the editor kit.
    * initAttributes runs last; the actions read the attribute fields only when performed, so they
    * work once this method returns.
    */
   public void registerActions() {
      editorKit.putAction(new MergeCellsActionExt(MERGE_CELLS_ACTION, editorKit, resources.getString("L_MERGE_CELLS")));
      editorKit.putAction(new InsertTableCaptionAction(INSERT_TABLE_CAPTION_ACTION, editorKit, resources.getString("L_INSERT_TABLE_CAPTION")));
      editorKit.putAction(new RowPropertiesAction(ROW_PROPERTIES_ACTION, editorKit, resources.getString("L_ROW_PROPERTIES")));
      editorKit.putAction(new ColumnPropertiesAction(COLUMN_PROPERTIES_ACTION, editorKit, resources.getString("L_COLUMN_PROPERTIES")));
      editorKit.putAction(new CellPropertiesAction(CELL_PROPERTIES_ACTION, editorKit, resources.getString("L_CELL_PROPERTIES")));
      editorKit.putAction(new SplitCellsActionExt(SPLIT_CELL_ACTION, editorKit, resources.getString("L_SPLIT_CELL_DIALOG")));
      editorKit.putAction(new XHTMLEditorKit.DeleteTableCaptionAction(DELETE_TABLE_CAPTION_ACTION, editorKit, resources.getString("L_DELETE_TABLE_CAPTION")));
      // The insert-table and table-properties actions pass false as their new-state flag. The
      // other property actions pass true inside their own constructors.
      editorKit.putAction(new InsertTableAction(INSERT_TABLE_ACTION, false, editorKit, resources.getString("L_INSERT_TABLE")));
      editorKit.putAction(new TablePropertiesAction(TABLE_PROPERTIES_ACTION, false, editorKit, resources.getString("L_TABLE_PROPERTIES")));

      initAttributes();
   }

   /**
    * Builds all attribute objects from three alignment descriptors and two style formats that the
    * cell, row and column groups share. Only the table group uses its own three-value alignment.
    */
   private void initAttributes() {
      String[] alignValues = new String[] {
            "left", "right", "center"};

      AttributeFormatDescriptor attrFormat;

      // Table alignment allows only three values and has no style counterpart, so tableAlignAttr
      // works on the attribute alone.
      attrFormat = new AttributeFormatDescriptor(null, "align", alignValues);

      String[] alignValues2 = new String[] {
            "left", "right", "center", "justify"};

      // This four-value alignment, which adds "justify", is paired with the text-align style
      // through styleFormat1. Cells, rows and columns all use it.
      AttributeFormatDescriptor attrFormat2 = new AttributeFormatDescriptor(null, "align", alignValues2);

      StyleFormat styleFormat1 = new StyleFormat(null, "text-align", alignValues2);

      String[] valignValues = new String[] {
            "top", "middle", "bottom", "baseline"};

      // Vertical alignment is paired with the vertical-align style and shared by cells, rows and
      // columns.
      AttributeFormatDescriptor attrFormat1 = new AttributeFormatDescriptor(null, "valign", valignValues);

      StyleFormat styleFormat2 = new StyleFormat(null, "vertical-align", valignValues);

      // cell attributes
      heightAttr = new LengthAttribute(editorKit, "height", "height", (short) 10);
      widthAttr = new LengthAttribute(editorKit, "width", "width", (short) 10);
      alignAttr = new ChoiceAttribute(editorKit, attrFormat2, styleFormat1, (short) 10);
      valignAttr = new ChoiceAttribute(editorKit, attrFormat1, styleFormat2, (short) 10);
      bgColorAttr = new ColorAttribute(editorKit, "bgcolor", "background-color", (short) 10);

      // Only the length attributes get mode 1. Choice and color attributes keep whatever mode
      // their constructor sets.
      heightAttr.setMode((short) 1);
      widthAttr.setMode((short) 1);

      // row attributes
      rowHeightAttr = new LengthAttribute(editorKit, "height", "height", (short) 8);
      rowAlignAttr = new ChoiceAttribute(editorKit, attrFormat2, styleFormat1, (short) 8);
      rowValignAttr = new ChoiceAttribute(editorKit, attrFormat1, styleFormat2, (short) 8);
      rowBgColorAttr = new ColorAttribute(editorKit, "bgcolor", "background-color", (short) 8);

      rowHeightAttr.setMode((short) 1);

      // column attributes
      columnWidthAttr = new LengthAttribute(editorKit, "width", "width", (short) 9);
      columnAlignAttr = new ChoiceAttribute(editorKit, attrFormat2, styleFormat1, (short) 9);
      columnValignAttr = new ChoiceAttribute(editorKit, attrFormat1, styleFormat2, (short) 9);
      columnBgColorAttr = new ColorAttribute(editorKit, "bgcolor", "background-color", (short) 9);

      columnWidthAttr.setMode((short) 1);

      // table attributes
      tableWidthAttr = new LengthAttribute(editorKit, "width", "width", (short) 7);
      // Border width, cell padding and cell spacing pass a null style name, so they are handled
      // only as attributes. Border color, by contrast, has a style name.
      borderWidthAttr = new LengthAttribute(editorKit, "border", null, (short) 7);
      cellPaddingAttr = new LengthAttribute(editorKit, "cellpadding", null, (short) 7);
      cellSpacingAttr = new LengthAttribute(editorKit, "cellspacing", null, (short) 7);
      tableAlignAttr = new ChoiceAttribute(editorKit, attrFormat, null, (short) 7);
      tableBgColorAttr = new ColorAttribute(editorKit, "bgcolor", "background-color", (short) 7);
      tableBorderColorAttr = new ColorAttribute(editorKit, "bordercolor", "border-color", (short) 7);

      tableWidthAttr.setMode((short) 1);
      borderWidthAttr.setMode((short) 1);
      cellPaddingAttr.setMode((short) 1);
      cellSpacingAttr.setMode((short) 1);

      // Loaded last, so getXxxProperties calls made before registerActions would report unset
      // values as an empty string.
      undefinedValueText = resources.getString("L_UNDEFINED_VALUE");
   }

   /**
    * Merge action that starts disabled and overrides the hook for the case where no merge happens.
    */
   public static class MergeCellsActionExt extends XHTMLEditorKit.MergeCellsAction {

      public MergeCellsActionExt(String name, XHTMLEditorKit editorKit, String displayName) {
         super(name, editorKit, displayName);
         // Starts disabled. Whatever enables it later lives outside this class.
         setEnabled(false);
      }

      /**
       * An empty body, so when cells are not merged this action does nothing further.
       */
      @Override
      public void ifNotMerged(ActionEvent event) {}

   }

   /**
    * Creates a new reader on each call. Returns null when the caret is in no table cell or when
    * building the JSON fails.
    */
   public JSONObject getCellProperties() {
      return new CellPropertiesReader(editorKit.getTableToolkit()).buildCellProperties();
   }

   /**
    * Same contract as getCellProperties, but it checks the columns at the caret instead of the
    * cells.
    */
   public JSONObject getColumnProperties() {
      return new ColumnPropertiesReader(editorKit.getTableToolkit()).buildColumnProperties();
   }

   /**
    * Returns null under the same conditions as getCellProperties, because the row reader also
    * checks the cells at the caret.
    */
   public JSONObject getRowProperties() {
      return new RowPropertiesReader(editorKit.getTableToolkit()).buildRowProperties();
   }

   /**
    * Returns null when the caret or selection touches no table.
    */
   public JSONObject getTableProperties() {
      return new TablePropertiesReader(editorKit.getTableToolkit()).buildTableProperties();
   }

   /**
    * Turns the cell attributes at the caret into JSON. The toolkit is used only for the emptiness
    * check; the values come from the shared attribute fields.
    */
   private class CellPropertiesReader {

      TableToolkit toolkit = null;

      private CellPropertiesReader(TableToolkit toolkit) {
         super();
         this.toolkit = toolkit;
      }

      private JSONObject buildCellProperties() {
         // Nothing is read unless the caret lies in at least one cell. Otherwise control falls
         // through to the final return null.
         if (!toolkit.getCellsByCaret().isEmpty()) {

            JSONObject retVal = new JSONObject();

            try {

               // refresh comes before getCurrentValue so that the value reflects the present caret
               // and not an earlier read.
               widthAttr.refresh();
               LengthAttribute.Value value = (LengthAttribute.Value) widthAttr.getCurrentValue();
               // A null value leaves the key out entirely. An unset value writes the undefined
               // text under "width" with no "widthUnit". A set value, for example 50 with its
               // unit, writes both keys.
               if (value != null) {
                  if (!value.isUnset()) {
                     retVal.put(CELL_WIDTH, value.getValue());
                     retVal.put(CELL_WIDTH_UNIT, value.getUnit());
                  } else {
                     retVal.put(CELL_WIDTH, undefinedValueText);
                  }
               }

               heightAttr.refresh();
               value = (LengthAttribute.Value) heightAttr.getCurrentValue();
               if (value != null) {
                  if (!value.isUnset()) {
                     retVal.put(CELL_HEIGHT, value.getValue());
                     retVal.put(CELL_HEIGHT_UNIT, value.getUnit());
                  } else {
                     retVal.put(CELL_HEIGHT, undefinedValueText);
                  }
               }

               alignAttr.refresh();
               ChoiceAttribute.Value value1 = (ChoiceAttribute.Value) alignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(CELL_ALIGN, value1.getValue());
                  } else {
                     retVal.put(CELL_ALIGN, undefinedValueText);
                  }
               }
               // Allowed values are written even when the current value is null or unset, so the
               // receiver always gets the choice list.
               retVal.put("alignAllowedValues", alignAttr.getAllowedValues());

               valignAttr.refresh();
               value1 = (ChoiceAttribute.Value) valignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(CELL_VALIGN, value1.getValue());
                  } else {
                     retVal.put(CELL_VALIGN, undefinedValueText);
                  }
               }
               retVal.put("valignAllowedValues", valignAttr.getAllowedValues());

               bgColorAttr.refresh();
               ColorAttribute.Value value2 = (ColorAttribute.Value) bgColorAttr.getCurrentValue();
               if (value2 != null) {
                  if (!value2.isUnset()) {
                     retVal.put(CELL_BGCOLOR, value2.getColor());
                  } else {
                     retVal.put(CELL_BGCOLOR, undefinedValueText);
                  }
               }

               // The alignment lists are always added, so an object that reaches this line is not
               // empty.
               return retVal.length() > 0 ? retVal : null;

            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
         return null;
      }
   }

   /**
    * Same pattern as the cell reader, using the row attributes. Its allowed-value keys carry a
    * "row" prefix so they stay distinct from the cell keys.
    */
   public class RowPropertiesReader {

      TableToolkit toolkit = null;

      public RowPropertiesReader(TableToolkit toolkit) {
         super();
         this.toolkit = toolkit;
      }

      public JSONObject buildRowProperties() {
         // Rows are gated on the cells at the caret, because a row can only be reached through one
         // of its cells.
         if (!toolkit.getCellsByCaret().isEmpty()) {
            JSONObject retVal = new JSONObject();

            try {

               // A null row height omits both height keys. An unset one writes only the undefined
               // text.
               rowHeightAttr.refresh();
               LengthAttribute.Value value = (LengthAttribute.Value) rowHeightAttr.getCurrentValue();
               if (value != null) {
                  if (!value.isUnset()) {
                     retVal.put(ROW_HEIGHT, value.getValue());
                     retVal.put(ROW_HEIGHT_UNIT, value.getUnit());
                  } else {
                     retVal.put(ROW_HEIGHT, undefinedValueText);
                  }
               }

               rowAlignAttr.refresh();
               ChoiceAttribute.Value value1 = (ChoiceAttribute.Value) rowAlignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(ROW_ALIGN, value1.getValue());
                  } else {
                     retVal.put(ROW_ALIGN, undefinedValueText);
                  }
               }
               // Written unconditionally, like the cell reader's lists.
               retVal.put("rowAlignAllowedValues", rowAlignAttr.getAllowedValues());

               rowValignAttr.refresh();
               value1 = (ChoiceAttribute.Value) rowValignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(ROW_VALIGN, value1.getValue());
                  } else {
                     retVal.put(ROW_VALIGN, undefinedValueText);
                  }
               }
               retVal.put("rowValignAllowedValues", rowValignAttr.getAllowedValues());

               rowBgColorAttr.refresh();
               ColorAttribute.Value value2 = (ColorAttribute.Value) rowBgColorAttr.getCurrentValue();
               if (value2 != null) {
                  if (!value2.isUnset()) {
                     retVal.put(ROW_BGCOLOR, value2.getColor());
                  } else {
                     retVal.put(ROW_BGCOLOR, undefinedValueText);
                  }
               }

               // Also non-empty at this point because the allowed-value lists were added above.
               return retVal.length() > 0 ? retVal : null;

            } catch (JSONException e) {
               // Any partial object is dropped and null is returned below.
               e.printStackTrace();
            }
         }
         return null;
      }
   }


   /**
    * Reads the column attributes. Its constructor is private, so only TableModule creates
    * instances.
    */
   public class ColumnPropertiesReader {

      private TableToolkit toolkit = null;

      private ColumnPropertiesReader(TableToolkit toolkit) {
         super();
         this.toolkit = toolkit;
      }

      public JSONObject buildColumnProperties() {
         // Unlike the cell and row readers, this is gated on the columns the toolkit finds at the
         // caret.
         if (!toolkit.getColumnsByCaret().isEmpty()) {

            JSONObject retVal = new JSONObject();

            try {
               // Refreshing first makes the width reflect the columns at the present caret.
               columnWidthAttr.refresh();
               LengthAttribute.Value value = (LengthAttribute.Value) columnWidthAttr.getCurrentValue();
               if (value != null) {
                  if (!value.isUnset()) {
                     retVal.put(COLUMN_WIDTH, value.getValue());
                     retVal.put(COLUMN_WIDTH_UNIT, value.getUnit());
                  } else {
                     retVal.put(COLUMN_WIDTH, undefinedValueText);
                  }
               }

               columnAlignAttr.refresh();
               ChoiceAttribute.Value value1 = (ChoiceAttribute.Value) columnAlignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(COLUMN_ALIGN, value1.getValue());
                  } else {
                     retVal.put(COLUMN_ALIGN, undefinedValueText);
                  }
               }
               // Column allowed-value keys carry a "column" prefix.
               retVal.put("columnAlignAllowedValues", columnAlignAttr.getAllowedValues());

               columnValignAttr.refresh();
               value1 = (ChoiceAttribute.Value) columnValignAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(COLUMN_VALIGN, value1.getValue());
                  } else {
                     retVal.put(COLUMN_VALIGN, undefinedValueText);
                  }
               }
               retVal.put("columnValignAllowedValues", columnValignAttr.getAllowedValues());

               columnBgColorAttr.refresh();
               ColorAttribute.Value value2 = (ColorAttribute.Value) columnBgColorAttr.getCurrentValue();
               if (value2 != null) {
                  if (!value2.isUnset()) {
                     retVal.put(COLUMN_BGCOLOR, value2.getColor());
                  } else {
                     retVal.put(COLUMN_BGCOLOR, undefinedValueText);
                  }
               }

               // Returns the filled object.
               return retVal.length() > 0 ? retVal : null;

            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
         return null;
      }
   }

   /**
    * Reads the table-level attributes, including border, padding and spacing, which exist only as
    * attributes.
    */
   public class TablePropertiesReader {
      private TableToolkit toolkit = null;

      private TablePropertiesReader(TableToolkit toolkit) {
         super();
         this.toolkit = toolkit;
      }

      public JSONObject buildTableProperties() {

         // Gated on the tables the toolkit reports as current. An empty list returns null.
         if (!toolkit.getCurrentTables().isEmpty()) {

            JSONObject retVal = new JSONObject();

            try {
               tableWidthAttr.refresh();
               LengthAttribute.Value value = (LengthAttribute.Value) tableWidthAttr.getCurrentValue();
               if (value != null) {
                  if (!value.isUnset()) {
                     retVal.put(TABLE_WIDTH, value.getValue());
                     retVal.put(TABLE_WIDTH_UNIT, value.getUnit());
                  } else {
                     retVal.put(TABLE_WIDTH, undefinedValueText);
                  }
               }

               // Padding and spacing follow the length pattern: set values write value and unit,
               // unset values write only the undefined text.
               cellPaddingAttr.refresh();
               LengthAttribute.Value value1 = (LengthAttribute.Value) cellPaddingAttr.getCurrentValue();
               if (value1 != null) {
                  if (!value1.isUnset()) {
                     retVal.put(CELL_PADDING, value1.getValue());
                     retVal.put(CELL_PADDING_UNIT, value1.getUnit());
                  } else {
                     retVal.put(CELL_PADDING, undefinedValueText);
                  }
               }

               cellSpacingAttr.refresh();
               LengthAttribute.Value value2 = (LengthAttribute.Value) cellSpacingAttr.getCurrentValue();
               if (value2 != null) {
                  if (!value2.isUnset()) {
                     retVal.put(CELL_SPACING, value2.getValue());
                     retVal.put(CELL_SPACING_UNIT, value2.getUnit());
                  } else {
                     retVal.put(CELL_SPACING, undefinedValueText);
                  }
               }

               tableAlignAttr.refresh();
               ChoiceAttribute.Value value3 = (ChoiceAttribute.Value) tableAlignAttr.getCurrentValue();
               if (value3 != null) {
                  if (!value3.isUnset()) {
                     retVal.put(TABLE_ALIGN, value3.getValue());
                  } else {
                     retVal.put(TABLE_ALIGN, undefinedValueText);
                  }
               }
               // This list has three values, not four, because tableAlignAttr uses the table-only
               // descriptor.
               retVal.put("tableAlignAllowedValues", tableAlignAttr.getAllowedValues());

               tableBgColorAttr.refresh();
               ColorAttribute.Value value4 = (ColorAttribute.Value) tableBgColorAttr.getCurrentValue();
               if (value4 != null) {
                  if (!value4.isUnset()) {
                     retVal.put(TABLE_BGCOLOR, value4.getColor());
                  } else {
                     retVal.put(TABLE_BGCOLOR, undefinedValueText);
                  }
               }

               // Border width is read after the colors. The key order has no effect on the
               // resulting object.
               borderWidthAttr.refresh();
               LengthAttribute.Value value5 = (LengthAttribute.Value) borderWidthAttr.getCurrentValue();
               if (value5 != null) {
                  if (!value5.isUnset()) {
                     retVal.put(BORDER_WIDTH, value5.getValue());
                     retVal.put(BORDER_WIDTH_UNIT, value5.getUnit());
                  } else {
                     retVal.put(BORDER_WIDTH, undefinedValueText);
                  }
               }

               // Border color is read through the attribute and its border-color style name.
               tableBorderColorAttr.refresh();
               ColorAttribute.Value value6 = (ColorAttribute.Value) tableBorderColorAttr.getCurrentValue();
               if (value6 != null) {
                  if (!value6.isUnset()) {
                     retVal.put(TABLE_BORDER_COLOR, value6.getColor());
                  } else {
                     retVal.put(TABLE_BORDER_COLOR, undefinedValueText);
                  }
               }

               // Never empty here, because the table alignment list is always added.
               return retVal.length() > 0 ? retVal : null;
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
         return null;
      }

   }

   /**
    * Writes column properties from the inherited properties object into the shared column
    * attributes.
    */
   public class ColumnPropertiesApplier extends AttributeEditor {

      public ColumnPropertiesApplier(XMLEditorKit editorKit) {
         super(editorKit);
      }

      @Override
      public void applyProperties() {
         try {
            // A null or empty property object changes nothing.
            if (properties != null && properties.length() > 0) {
               // A length needs both keys. For example, {"width":"50"} without "widthUnit" leaves
               // the width untouched.
               if (properties.has(COLUMN_WIDTH) && properties.has(COLUMN_WIDTH_UNIT)) {
                  applyLength(properties.getString(COLUMN_WIDTH), properties.getString(COLUMN_WIDTH_UNIT), columnWidthAttr);
               }
               // Choice and color strings are passed through as given. Validating them against the
               // allowed values is left to applyChoice and applyColor.
               if (properties.has(COLUMN_ALIGN)) {
                  applyChoice(properties.getString(COLUMN_ALIGN), columnAlignAttr);
               }
               if (properties.has(COLUMN_VALIGN)) {
                  applyChoice(properties.getString(COLUMN_VALIGN), columnValignAttr);
               }
               if (properties.has(COLUMN_BGCOLOR)) {
                  applyColor(properties.getString(COLUMN_BGCOLOR), columnBgColorAttr);
               }
            }
         } catch (JSONException e) {
            // A JSON type error stops the remaining keys and is only printed.
            e.printStackTrace();
         }
      }
   }

   /**
    * The event's action command carries the JSON text, which is parsed and applied to the columns.
    */
   public class ColumnPropertiesAction extends DefaultXMLAction {

      private JSONObject properties = null;
      private ColumnPropertiesApplier applier = null;

      public ColumnPropertiesAction(String name, XHTMLEditorKit editorKit, String displayName) {
         // Passes true as the new state plus a numeric code shared with the other properties
         // actions.
         super(name, true, editorKit, displayName, 39);
         // One applier is created per action and reused on every invocation, with its properties
         // replaced each time.
         applier = new ColumnPropertiesApplier(editorKit);
      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {

         try {
            // Malformed JSON throws here, before setProperties, so nothing is applied.
            properties = new JSONObject(event.getActionCommand());
            applier.setProperties(properties);
            applier.apply();
         } catch (JSONException e) {
            e.printStackTrace();
         } finally {
            // Cleared in finally so the parsed object is not kept between invocations, even after
            // a failure.
            properties = null;
         }
      }
   }

   /**
    * Same flow as ColumnPropertiesAction, but routed to the cell applier.
    */
   public class CellPropertiesAction extends DefaultXMLAction {

      private JSONObject properties = null;
      private CellPropertiesApplier applier = null;

      public CellPropertiesAction(String name, XMLEditorKit editorKit, String displayName) {
         super(name, true, editorKit, displayName, 39);
         // CellPropertiesApplier is private, but this enclosing-class code can still create it.
         applier = new CellPropertiesApplier(editorKit);
      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {

         try {
            properties = new JSONObject(event.getActionCommand());
            applier.setProperties(properties);
            applier.apply();
         } catch (JSONException e) {
            e.printStackTrace();
         } finally {
            // Cleared on every exit path.
            properties = null;
         }
      }
   }

   /**
    * Table counterpart. Unlike the others, it takes its new-state flag from the caller, and
    * registerActions passes false.
    */
   public class TablePropertiesAction extends DefaultXMLAction {

      private JSONObject properties = null;
      private TablePropertiesApplier applier = null;

      public TablePropertiesAction(String name, boolean newState, XMLEditorKit editorKit, String displayName) {
         super(name, newState, editorKit, displayName, 39);
         applier = new TablePropertiesApplier(editorKit);
      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {

         try {
            properties = new JSONObject(event.getActionCommand());
            applier.setProperties(properties);
            applier.apply();
         } catch (JSONException e) {
            e.printStackTrace();
         } finally {
            properties = null;
         }
      }
   }

   /**
    * Row counterpart with the same parse, set, apply and clear sequence.
    */
   public class RowPropertiesAction extends DefaultXMLAction {

      private RowPropertiesApplier applier = null;
      private JSONObject properties = null;

      public RowPropertiesAction(String name, XHTMLEditorKit editorKit, String displayName) {
         super(name, true, editorKit, displayName, 39);
         applier = new RowPropertiesApplier(editorKit);
      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {
         try {
            properties = new JSONObject(event.getActionCommand());
            applier.setProperties(properties);
            applier.apply();
         } catch (JSONException e) {
            e.printStackTrace();
         } finally {
            properties = null;
         }
      }
   }

   /**
    * Parses the action command and hands it to a TableInserter, which creates the table and then
    * applies its properties.
    */
   public class InsertTableAction extends InsertionAction {

      /**
       * Holds the parsed object only during actionPerformedImpl.
       */
      private JSONObject properties = null;
      private TableInserter inserter = null;

      public InsertTableAction(String name, boolean newState, XMLEditorKit editorKit, String displayName) {
         super(name, newState, editorKit, displayName);
         inserter = new TableInserter(editorKit);
      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {
         try {
            properties = new JSONObject(event.getActionCommand());
            inserter.setProperties(properties);
            // apply on a TableInserter goes through its overridden applyAll, which creates the
            // table first.
            inserter.apply();
         } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
         } finally {
            properties = null;
         }
      }
   }

   /**
    * Static: it needs no module state, only the caret and table toolkit that the action supplies.
    */
   public static class InsertTableCaptionAction extends InsertionAction {

      public InsertTableCaptionAction(String name, XMLEditorKit editorKit, String displayName) {
         super(name, true, editorKit, displayName);

      }

      @Override
      protected void actionPerformedImpl(ActionEvent event) {
         // Finds the target table and an insertion position from either the selection or the caret
         // dot.
         Caret caret = getCaret();
         TableToolkit tableToolkit = getTableToolkit();

         Node table = null;
         DomPosition caretPosition = null;
         // With a selection, every table in it is collected.
         if (caret.hasSelection()) {
            ArrayList tablesList = new ArrayList<>();
            tableToolkit.collectTables(caret.getSelectionList(), tablesList);
            // A caption is added only when exactly one table is selected. Its position is offset 0
            // of that table's first cell. With zero or two or more tables, the table stays null
            // and nothing happens.
            if (tablesList.size() == 1) {
               table = (Node) tablesList.get(0);
               caretPosition = new DomPosition(tableToolkit.getFirstCellOfTable(table), 0);
            }
         } else if (caret.hasDot()) {
            caretPosition = caret.getDot();
            table = tableToolkit.getTable(caretPosition, 0);
         }

         // Both branches set a position whenever they set a table, so the edit always has a
         // position.
         if (table != null) {
            // Builds the default caption element for the chosen table.
            Element captionElement = tableToolkit.createDefaultTableCaption(TextSearch.DEFAULT, table);
            ElementEdit editOperation = new ElementEdit(getEditorKit());
            editOperation.setElement(captionElement);
            editOperation.setPosition(caretPosition);
            // Placement 1 relative to the position. The new caption is selected after insertion.
            editOperation.setPlacement(1);
            editOperation.setSelect(true);
            // Inserts at the position set above.
            editOperation.executeAtPosition();
         }

      }

   }

   /**
    * Reuses the table applier's property handling, but first builds the table from the row and
    * column counts in the same JSON object.
    */
   public class TableInserter extends TablePropertiesApplier {

      public TableInserter(XMLEditorKit editorKit) {
         super(editorKit);
      }

      @Override
      public void applyAll() {
         // Creation must come first so the new table exists before applyProperties runs.
         createTable();
         applyProperties();
      }

      private void createTable() {
         try {
            int columns = 0;
            int rows = 0;

            // A missing key leaves the count at 0, and 0 is passed unchanged to
            // createDefaultTable. The values are read as strings and parsed as decimal integers.
            if (properties.has("tableRows")) {
               rows = Integer.parseInt(properties.getString("tableRows"));
            }
            if (properties.has("tableColumns")) {
               columns = Integer.parseInt(properties.getString("tableColumns"));
            }

            // If no table is built, nothing is inserted and no properties are applied to any new
            // element.
            Element newTable = getTableToolkit().createDefaultTable(columns, rows, TextSearch.DEFAULT);
            if (newTable != null) {
               ElementEdit editOperation = new ElementEdit(getEditorKit());
               editOperation.setElement(newTable);
               // Description given to the insertion edit.
               editOperation.setDescription("Table Insertion");
               editOperation.setSelect(true);
               editOperation.execute();

               // Apply the properties to the newly created table.
               HashSet<Element> tableSet = new HashSet<Element>();
               tableSet.add(newTable);
               // The new table, wrapped in a one-element set, is paired with the selection
               // descriptor taken from the toolkit's cells, so applyToElements targets the element
               // just built.
               applyToElements(new DefaultElementList(tableSet, getTableToolkit().getCells().getSelectionDescriptor()));
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Writes the table-level keys into the shared table attributes. TableInserter reuses it.
    */
   public class TablePropertiesApplier extends AttributeEditor {

      public TablePropertiesApplier(XMLEditorKit editorKit) {
         super(editorKit);

      }

      @Override
      public void applyProperties() {
         try {
            if (properties != null && properties.length() > 0) {
               // Width, border width, padding and spacing each need both value and unit keys. A
               // missing unit skips that length.
               if (properties.has(TABLE_WIDTH) && properties.has(TABLE_WIDTH_UNIT)) {
                  applyLength(properties.getString(TABLE_WIDTH), properties.getString(TABLE_WIDTH_UNIT), tableWidthAttr);
               }
               if (properties.has(BORDER_WIDTH) && properties.has(BORDER_WIDTH_UNIT)) {
                  applyLength(properties.getString(BORDER_WIDTH), properties.getString(BORDER_WIDTH_UNIT), borderWidthAttr);
               }
               // Alignment is checked against the three-value table descriptor by applyChoice.
               if (properties.has(TABLE_ALIGN)) {
                  applyChoice(properties.getString(TABLE_ALIGN), tableAlignAttr);
               }
               if (properties.has(TABLE_BGCOLOR)) {
                  applyColor(properties.getString(TABLE_BGCOLOR), tableBgColorAttr);
               }
               if (properties.has(TABLE_BORDER_COLOR)) {
                  applyColor(properties.getString(TABLE_BORDER_COLOR), tableBorderColorAttr);
               }
               if (properties.has(CELL_PADDING) && properties.has(CELL_PADDING_UNIT)) {
                  applyLength(properties.getString(CELL_PADDING), properties.getString(CELL_PADDING_UNIT), cellPaddingAttr);
               }
               if (properties.has(CELL_SPACING) && properties.has(CELL_SPACING_UNIT)) {
                  applyLength(properties.getString(CELL_SPACING), properties.getString(CELL_SPACING_UNIT), cellSpacingAttr);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Private cell writer. Its literal keys are the same strings as the CELL_ constants.
    */
   private class CellPropertiesApplier extends AttributeEditor {

      public CellPropertiesApplier(XMLEditorKit editorKit) {
         super(editorKit);
      }

      @Override
      public void applyProperties() {
         try {
            if (properties != null && properties.length() > 0) {
               // Width and height each need their unit key. {"height":"20"} alone leaves the
               // height unchanged.
               if (properties.has("width") && properties.has("widthUnit")) {
                  applyLength(properties.getString("width"), properties.getString("widthUnit"), widthAttr);
               }
               if (properties.has("height") && properties.has("heightUnit")) {
                  applyLength(properties.getString("height"), properties.getString("heightUnit"), heightAttr);
               }
               // The value is passed as given to the four-value alignment attribute.
               if (properties.has("align")) {
                  applyChoice(properties.getString("align"), alignAttr);
               }
               if (properties.has("valign")) {
                  applyChoice(properties.getString("valign"), valignAttr);
               }
               if (properties.has("bgcolor")) {
                  applyColor(properties.getString("bgcolor"), bgColorAttr);
               }
            }
         } catch (JSONException e) {
            // A JSON error stops the remaining keys.
            e.printStackTrace();
         }
      }
   }

   /**
    * Row writer. Rows have no width here, so a "width" key in the JSON is ignored.
    */
   public class RowPropertiesApplier extends AttributeEditor {

      public RowPropertiesApplier(XMLEditorKit editorKit) {
         super(editorKit);
      }

      @Override
      public void applyProperties() {
         try {
            if (properties != null && properties.length() > 0) {
               // Height needs both keys, just as it does for cells.
               if (properties.has("height") && properties.has("heightUnit")) {
                  applyLength(properties.getString("height"), properties.getString("heightUnit"), rowHeightAttr);
               }
               if (properties.has("align")) {
                  applyChoice(properties.getString("align"), rowAlignAttr);
               }
               if (properties.has("valign")) {
                  applyChoice(properties.getString("valign"), rowValignAttr);
               }
               // The row background color goes through rowBgColorAttr, which the row scope code
               // ties to rows.
               if (properties.has("bgcolor")) {
                  applyColor(properties.getString("bgcolor"), rowBgColorAttr);
               }
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }
}
