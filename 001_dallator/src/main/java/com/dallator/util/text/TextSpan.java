package com.dallator.util.text;

/**
 * A run of characters in a text given by its start index and length.
 */
public class TextSpan {

  /** The index of the first character. */
  public int start;

  /** The number of characters. */
  public int length;

  public TextSpan(int start, int length) {
    this.start = start;
    this.length = length;
  }

  /**
   * Returns the index just after the last character.
   */
  public int getEnd() {
    return start + length;
  }

  public String toString() {
    return "TextSpan[" + start + ", " + length + "]";
  }
}
