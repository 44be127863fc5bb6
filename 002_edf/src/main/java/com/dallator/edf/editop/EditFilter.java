package com.dallator.edf.editop;

import org.w3c.dom.ranges.Range;

/**
 * A filter or task applied to the elements (blocks, root blocks, ...) an iteration meets, given as
 * the ranges that select them. It is an element handler under another method name: apply and
 * handleElement are the same.
 */
public interface EditFilter extends ElementHandler {

  /**
   * Applies the filter to the element; returns true if the element is matched (filtered out, or
   * for a task: the iteration may stop).
   */
  public boolean apply(Range element);

  public default boolean handleElement(Range element) {
    return apply(element);
  }
}
