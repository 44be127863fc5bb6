package com.dallator.edf;

import com.dallator.xml.core.view.css.IntrinsicSize;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Lays out the pages of paged media as the spreads of a book: the first page alone on the right,
 * then each left (even) page beside the following right (odd) page; spreads go one below the
 * other, with a gap around each page.
 */
public class DoubleSidedFormatter implements IntrinsicSize {

  private final ViewRoot viewRoot;

  private int gap;
  private int pageIndex;
  private int rowTop;
  private int rowHeight;
  private int width;
  /** The page width of the last pass, for placing the right page of a spread. */
  private int pageWidth;

  public DoubleSidedFormatter(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  public void validate2() {
    gap = Math.round(viewRoot.getCorePixel(SingleSidedFormatter.PAGE_GAP_CSS_PIXELS));
    pageIndex = 0;
    rowTop = gap;
    rowHeight = 0;
    width = 0;
  }

  private boolean isRightPage() {
    // page 1 (index 0) is a right page, then the pages alternate left, right
    return pageIndex % 2 == 0;
  }

  public void setOffset(int w, int h) {
    if (pageWidth == 0 || w > pageWidth) {
      pageWidth = w;
    }
    int x = isRightPage() ? gap + pageWidth + gap : gap;
    width = Math.max(width, x + w + gap);
    rowHeight = Math.max(rowHeight, h);
    if (isRightPage()) {
      rowTop += rowHeight + gap;
      rowHeight = 0;
    }
    pageIndex++;
  }

  /** The horizontal place of the next page. */
  public int getTop() {
    return isRightPage() ? gap + pageWidth + gap : gap;
  }

  /** The vertical place of the next page. */
  public int getLeft() {
    return rowTop;
  }

  public int getRight() {
    return width;
  }

  public int getBottom() {
    return rowHeight > 0 ? rowTop + rowHeight + gap : rowTop;
  }
}
