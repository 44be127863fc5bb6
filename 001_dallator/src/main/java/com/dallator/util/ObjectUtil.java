package com.dallator.util;

/**
 * Null-safe object comparison.
 */
public class ObjectUtil {

  private ObjectUtil() {
  }

  /**
   * Compares two objects with equals; null is only equal to null.
   */
  public static boolean areEqual(Object a, Object b) {
    return SystemToolkit.objectEquals(a, b);
  }
}
