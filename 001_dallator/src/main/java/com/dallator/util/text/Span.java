package com.dallator.util.text;

/**
 * A run of characters in a text: its first index and its character count.
 */
public class Span {

  /** The index of the first character. */
  public int index;

  /** The number of characters. */
  public int count;

  public Span(int index, int count) {
    this.index = index;
    this.count = count;
  }

  /**
   * Returns the index just after the last character.
   */
  public int getEnd() {
    return index + count;
  }

  /**
   * Returns the index of the last character (index - 1 for an empty span).
   */
  public int getEndIndex() {
    return index + count - 1;
  }

  public boolean equals(Object o) {
    if (o instanceof Span) {
      Span s = (Span)o;
      return s.index == index && s.count == count;
    }
    return false;
  }

  public int hashCode() {
    return index * 31 + count;
  }

  public String toString() {
    return "Span[" + index + ", " + count + "]";
  }
}
