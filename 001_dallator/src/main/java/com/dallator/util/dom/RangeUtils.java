package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * Static range helpers for the view.
 */
public class RangeUtils {

  private RangeUtils() {
  }

  /**
   * Returns the text and CDATA nodes that share content with the range, in document order.
   */
  public static ArrayList getTextNodes(Range range) {
    return RangeToolkit.getAllTextNodes(range);
  }
}
