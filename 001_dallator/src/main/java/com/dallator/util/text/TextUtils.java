package com.dallator.util.text;

/**
 * Small string tests.
 */
public class TextUtils {

  private TextUtils() {
  }

  /**
   * Returns true if the string is not null and not empty.
   */
  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }
}
