package com.dallator.edf.tables;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Default implementation of the <code>TableConfig</code> interface. All element
 * and attribute methods return null.
 */
public class DefaultTableConfig implements TableConfig {

  /**
   * return null.
   */
  public String getDefaultTableElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableHeaderGroupElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableHeaderGroupElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableRowGroupElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableRowGroupElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableFooterGroupElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableFooterGroupElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableRowElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableRowElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableCellElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableCellElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultTableCaptionElement() {
    return null;
  }

  /**
   * return null.
   */
  public String[] getTableCaptionElements() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultColumnSpanAttribute() {
    return null;
  }

  /**
   * return null.
   */
  public String getDefaultRowSpanAttribute() {
    return null;
  }

  /**
   * return <code>CSSPrimitiveValue.CSS_PX</code>.
   */
  public short getDefaultWidthUnit() {
    // Width and height default to pixel units even though every element and attribute name is
    // null.
    return CSSPrimitiveValue.CSS_PX;
  }

  /**
   * return <code>CSSPrimitiveValue.CSS_PX</code>.
   */
  public short getDefaultHeightUnit() {
    return CSSPrimitiveValue.CSS_PX;
  }
}
