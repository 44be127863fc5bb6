package com.dallator.canvas.impl2;

/**
 * Indexed int table with a count and per-index get and set.
 */
public interface IntTable {

  int count();

  void set(final int pIndex, final int pValue);

  int get(final int pIndex);

}
