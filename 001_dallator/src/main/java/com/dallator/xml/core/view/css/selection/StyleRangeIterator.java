/*
 * Walks the ranges of a style range that meet the content of one box.
 */
package com.dallator.xml.core.view.css.selection;

import com.dallator.xml.core.view.css.BoxView;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class StyleRangeIterator {

  private final StyleRange styleRange;
  private List ranges = Collections.EMPTY_LIST;
  private int index;

  public StyleRangeIterator(final StyleRange styleRange) {
    this.styleRange = styleRange;
  }

  /**
   * Starts on the ranges that meet the box; false if there are none.
   */
  public boolean init(final BoxView boxView) {
    ranges = styleRange != null ? styleRange.findRanges(boxView) : Collections.EMPTY_LIST;
    index = 0;
    return !ranges.isEmpty();
  }

  public boolean hasNext() {
    return index < ranges.size();
  }

  public Range getCurRange() {
    return hasNext() ? (Range) ranges.get(index) : null;
  }

  public void next() {
    index++;
  }
}
