package com.dallator.edf.tables;

/**
 * Describes the elements and attributes a markup language uses for tables: the element names of
 * tables, row groups, rows, cells and captions, the names used when new elements are created, the
 * attributes for column and row spans and the CSS units used for new widths and heights.
 *
 * @see DefaultTableConfig
 * @see TableToolkit
 */
public interface TableConfig {

  /**
   * Returns the element name used when a new table is created.
   */
  public String getDefaultTableElement();

  /**
   * Returns the names of all table elements.
   */
  public String[] getTableElements();

  /**
   * Returns the element name used when a new header row group is created.
   */
  public String getDefaultTableHeaderGroupElement();

  /**
   * Returns the names of all header row group elements.
   */
  public String[] getTableHeaderGroupElements();

  /**
   * Returns the element name used when a new row group is created.
   */
  public String getDefaultTableRowGroupElement();

  /**
   * Returns the names of all row group elements.
   */
  public String[] getTableRowGroupElements();

  /**
   * Returns the element name used when a new footer row group is created.
   */
  public String getDefaultTableFooterGroupElement();

  /**
   * Returns the names of all footer row group elements.
   */
  public String[] getTableFooterGroupElements();

  /**
   * Returns the element name used when a new row is created.
   */
  public String getDefaultTableRowElement();

  /**
   * Returns the names of all row elements.
   */
  public String[] getTableRowElements();

  /**
   * Returns the element name used when a new cell is created.
   */
  public String getDefaultTableCellElement();

  /**
   * Returns the names of all cell elements.
   */
  public String[] getTableCellElements();

  /**
   * Returns the element name used when a new caption is created.
   */
  public String getDefaultTableCaptionElement();

  /**
   * Returns the names of all caption elements.
   */
  public String[] getTableCaptionElements();

  /**
   * Returns the name of the attribute that holds the number of columns a cell spans.
   */
  public String getDefaultColumnSpanAttribute();

  /**
   * Returns the name of the attribute that holds the number of rows a cell spans.
   */
  public String getDefaultRowSpanAttribute();

  /**
   * Returns the CSS primitive value type used for new widths.
   */
  public short getDefaultWidthUnit();

  /**
   * Returns the CSS primitive value type used for new heights.
   */
  public short getDefaultHeightUnit();

}
