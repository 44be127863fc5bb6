package com.dallator.edf;

import com.dallator.xml.core.view.css.IntrinsicSize;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Lays out the pages of paged media one below the other, with a gap around each page.
 */
public class SingleSidedFormatter implements IntrinsicSize {

  /** The gap between and around the pages, in core units. */
  public static final int PAGE_GAP_CSS_PIXELS = 20;

  private final ViewRoot viewRoot;

  private int gap;
  private int y;
  private int width;

  public SingleSidedFormatter(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  /**
   * Starts a layout pass: the first page goes to the top left, inside the gap.
   */
  public void validate2() {
    gap = Math.round(viewRoot.getCorePixel(PAGE_GAP_CSS_PIXELS));
    y = gap;
    width = 0;
  }

  /**
   * Takes the size of the page just laid out; the next page goes below it.
   */
  public void setOffset(int pageWidth, int pageHeight) {
    width = Math.max(width, gap + pageWidth + gap);
    y += pageHeight + gap;
  }

  /** The horizontal place of the next page. */
  public int getTop() {
    return gap;
  }

  /** The vertical place of the next page. */
  public int getLeft() {
    return y;
  }

  public int getRight() {
    return width;
  }

  public int getBottom() {
    return y;
  }
}
