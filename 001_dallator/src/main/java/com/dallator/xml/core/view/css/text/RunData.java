package com.dallator.xml.core.view.css.text;

/**
 * The {@link RunData} simply stores the start index and the number of characters of a run in an
 * attributed-string.
 *
 */
final class RunData {

  /**
   * The first character index.
   *
   */
  public int index;
  /**
   * The number of characters.
   *
   */
  public int count;
  /**
   * <code>True</code> if these characters are in a right-to-left order.
   *
   */
  public boolean reverse;

  /**
   * Creates a new RunData object.
   *
   * @param index
   *          the first character index
   * @param count
   *          the number of characters
   * @param reverse
   *          <code>true</code> if these characters are in a right-to-left order
   */
  public RunData(int index, int count, boolean reverse) {
    // Index and count are stored as given, with no check that they lie inside the string, and the
    // fields stay public and mutable.
    this.index = index;
    this.count = count;
    this.reverse = reverse;
  }

}
