/*
 * Stand-in for the licensing entry of the spell checking library behind com.b.d (renamed names
 * kept): the program registers its licence key for the library here. The stand-in library has no
 * licensing of its own; it keeps the key as given.
 */
package com.b.d;

public final class t {

  private static int licenseKey;

  private t() {
  }

  public static void b(int key) {
    licenseKey = key;
  }
}
