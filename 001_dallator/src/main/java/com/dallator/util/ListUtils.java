package com.dallator.util;

import java.util.Comparator;
import java.util.List;

/**
 * Static list helpers.
 */
public class ListUtils {

  private ListUtils() {
  }

  /**
   * Returns true if no element of the list is greater than the element after it.
   */
  public static boolean isSorted(List list, Comparator comparator) {
    for (int i = 1; i < list.size(); i++) {
      if (comparator.compare(list.get(i - 1), list.get(i)) > 0) {
        return false;
      }
    }
    return true;
  }
}
