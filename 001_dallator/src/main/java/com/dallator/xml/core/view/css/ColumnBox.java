/*
 * One column of a multi-column box. The content of the column is cut at the column height.
 */
package com.dallator.xml.core.view.css;

public class ColumnBox extends BlockBox implements LayoutBox {

  public ColumnBox(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return COLUMN_BOX_VIEW_TYPE;
  }

  public boolean isUndividableContainerBox() {
    return true;
  }

  public short getScope() {
    return 2;
  }

  public int getBreakTolerance() {
    return getColumnHeight() / 10;
  }

  /**
   * The height available to the content of the column.
   */
  public int getColumnHeight() {
    return getContentHeight();
  }
}
