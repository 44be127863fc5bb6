package com.dallator.edf.sourceview;

import javax.swing.text.Segment;

/**
 * Text helpers for the token markers.
 */
public class SyntaxUtilities {

  private SyntaxUtilities() {
  }

  /**
   * Checks if a sub-region of a <code>Segment</code> is equal to a string. A match that would run
   * past the end of the segment is no match.
   * @param ignoreCase True if case should be ignored, false otherwise
   * @param text The segment
   * @param offset The offset into the segment's array
   * @param match The string to match
   * @return true if the region at offset holds the string
   */
  public static boolean regionMatches(boolean ignoreCase, Segment text, int offset, String match) {
    int length = offset + match.length();
    if (offset < text.offset || length > text.offset + text.count) {
      return false;
    }
    char[] textArray = text.array;
    for (int i = offset, j = 0; i < length; i++, j++) {
      char c1 = textArray[i];
      char c2 = match.charAt(j);
      if (ignoreCase) {
        c1 = Character.toUpperCase(c1);
        c2 = Character.toUpperCase(c2);
      }
      if (c1 != c2) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if a sub-region of a <code>Segment</code> is equal to a character array.
   * @param ignoreCase True if case should be ignored, false otherwise
   * @param text The segment
   * @param offset The offset into the segment's array
   * @param match The characters to match
   * @return true if the region at offset holds the characters
   */
  public static boolean regionMatches(boolean ignoreCase, Segment text, int offset, char[] match) {
    return regionMatches(ignoreCase, text, offset, new String(match));
  }
}
