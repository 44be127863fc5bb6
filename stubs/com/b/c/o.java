/*
 * Stand-in for the licensing entry of the thesaurus library behind com.b.c (renamed names kept):
 * the program registers its licence key for the library here. The stand-in library has no
 * licensing of its own; it keeps the key as given.
 */
package com.b.c;

public final class o {

  private static int licenseKey;

  private o() {
  }

  public static void b(int key) {
    licenseKey = key;
  }
}
