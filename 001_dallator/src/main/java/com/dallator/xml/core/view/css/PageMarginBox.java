/*
 * A box in the margin area of a page, such as a running header or footer, built from the
 * margin rules of the page style.
 */
package com.dallator.xml.core.view.css;

public class PageMarginBox extends BlockBox {

  /**
   * The margin area keyword, one of the CSS_AT_*_NUM codes.
   */
  private final short area;

  public PageMarginBox(final PageBox page, final short area) {
    super(page);
    this.area = area;
  }

  public short getBoxViewType() {
    return PAGE_MARGIN_BOX_VIEW_TYPE;
  }

  public final short getMarginBoxType() {
    return area;
  }

  final boolean isTopMargin() {
    return area >= CSS_AT_TOP_NUM && area <= CSS_AT_TOP_RIGHT_CORNER_NUM;
  }

  final boolean isBottomMargin() {
    return area >= CSS_AT_BOTTOM_NUM && area <= CSS_AT_BOTTOM_RIGHT_CORNER_NUM;
  }
}
