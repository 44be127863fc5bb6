/*
 * Stand-in for the version information of the spell checking library behind com.b.d (renamed
 * names kept).
 */
package com.b.d;

public final class r {

  private r() {
  }

  /**
   * The version of the spell checking library.
   */
  public static String e() {
    return "word list stand-in 1.0";
  }
}
