/*
 * Maps each generic table part to its XHTML name: table, thead, tbody, tfoot, tr, td or th, and
 * caption. colspan and rowspan serve as the span attributes. Each part has a default name and an
 * array of accepted names, and each array except the cell array holds just that default.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.tables.DefaultTableConfig;

/**
 * The default implementation of <code>TableConfig</code> for XHTML.
 */
public class XHTMLTableConfig extends DefaultTableConfig {

  public final static String TABLE_NAME = "table";
  /**
   * These arrays are public and final only as references, so any code can change their contents.
   * The getters below return them directly, so a change is seen by every caller.
   */
  public final static String TABLE_NAMES[] = new String[]{TABLE_NAME};
  public final static String TABLE_HEAD_NAME = "thead";
  public final static String TABLE_HEADER_GROUP_NAMES[] = new String[]{TABLE_HEAD_NAME};
  public final static String TABLE_BODY_NAME = "tbody";
  public final static String TABLE_ROW_GROUP_NAMES[] = new String[]{TABLE_BODY_NAME};
  public final static String TABLE_FOOTER_NAME = "tfoot";
  public final static String TABLE_FOOTER_GROUP_NAMES[] = new String[]{TABLE_FOOTER_NAME};
  public final static String TABLE_ROW_NAME = "tr";
  public final static String TABLE_ROW_NAMES[] = new String[]{TABLE_ROW_NAME};
  public final static String TABLE_CELL_NAME = "td";
  public final static String TABLE_CELL_HEAD_NAME = "th";
  /**
   * Both td and th are recognised as cells, but getDefaultTableCellElement returns td, so cells
   * created from this default are never header cells.
   */
  public final static String TABLE_CELL_NAMES[] = new String[]{TABLE_CELL_NAME, TABLE_CELL_HEAD_NAME};
  public final static String TABLE_CAPTION_NAME = "caption";
  public final static String TABLE_CAPTION_NAMES[] = new String[]{TABLE_CAPTION_NAME};
  public final static String COLSPAN_ATTRIBUTE = "colspan";
  public final static String ROWSPAN_ATTRIBUTE = "rowspan";

  public XHTMLTableConfig() {
    super();
  }

  public String getDefaultTableElement() {
    return TABLE_NAME;
  }

  public String[] getTableElements() {
    return TABLE_NAMES;
  }

  public String getDefaultTableHeaderGroupElement() {
    return TABLE_HEAD_NAME;
  }

  public String[] getTableHeaderGroupElements() {
    return TABLE_HEADER_GROUP_NAMES;
  }

  /**
   * Rows are grouped under tbody by default, with thead and tfoot as separate header and footer
   * groups.
   */
  public String getDefaultTableRowGroupElement() {
    return TABLE_BODY_NAME;
  }

  public String[] getTableRowGroupElements() {
    return TABLE_ROW_GROUP_NAMES;
  }

  public String getDefaultTableFooterGroupElement() {
    return TABLE_FOOTER_NAME;
  }

  public String[] getTableFooterGroupElements() {
    return TABLE_FOOTER_GROUP_NAMES;
  }

  public String getDefaultTableRowElement() {
    return TABLE_ROW_NAME;
  }

  public String[] getTableRowElements() {
    return TABLE_ROW_NAMES;
  }

  public String getDefaultTableCellElement() {
    return TABLE_CELL_NAME;
  }

  public String[] getTableCellElements() {
    return TABLE_CELL_NAMES;
  }

  public String getDefaultTableCaptionElement() {
    return TABLE_CAPTION_NAME;
  }

  public String[] getTableCaptionElements() {
    return TABLE_CAPTION_NAMES;
  }

  /**
   * The span attribute names are returned as plain strings without any namespace.
   */
  public String getDefaultColumnSpanAttribute() {
    return COLSPAN_ATTRIBUTE;
  }

  public String getDefaultRowSpanAttribute() {
    return ROWSPAN_ATTRIBUTE;
  }

}
