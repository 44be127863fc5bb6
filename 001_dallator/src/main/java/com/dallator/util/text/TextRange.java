package com.dallator.util.text;

/**
 * A match or selection in a text: start index and length.
 */
public class TextRange {

  /** The index of the first character. */
  public int start;

  /** The number of characters. */
  public int length;

  public TextRange(int start, int length) {
    this.start = start;
    this.length = length;
  }

  /**
   * Returns the index just after the last character.
   */
  public int getEnd() {
    return start + length;
  }

  public boolean equals(Object o) {
    if (o instanceof TextRange) {
      TextRange r = (TextRange)o;
      return r.start == start && r.length == length;
    }
    return false;
  }

  public int hashCode() {
    return start * 31 + length;
  }

  public String toString() {
    return "TextRange[" + start + ", " + length + "]";
  }
}
