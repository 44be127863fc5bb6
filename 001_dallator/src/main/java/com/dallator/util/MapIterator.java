package com.dallator.util;

import java.util.Iterator;

/**
 * An iterator over the entries of a map: next() moves to the next entry and returns its key,
 * getValue() returns the value of the entry last moved to.
 */
public interface MapIterator extends Iterator {

  /**
   * Returns the value of the current entry.
   */
  Object getValue();
}
