package com.dallator.edf.diffmodule.compare;

/**
 * Holds the change index that a node without an index of its own takes over (see
 * RodiffMarkup.getIndexOrDefault).
 */
public class IndexSource {

  /**
   * The change index, as written to rodiff:index.
   */
  public long index;

  public IndexSource(long index) {
    this.index = index;
  }
}
