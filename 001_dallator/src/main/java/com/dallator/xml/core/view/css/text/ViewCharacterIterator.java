/*
 * A character iterator over a view character sequence.
 */
package com.dallator.xml.core.view.css.text;

import java.text.CharacterIterator;

public class ViewCharacterIterator implements CharacterIterator {

  private final ViewCharSequence sequence;
  private int index = 0;

  public ViewCharacterIterator(final ViewCharSequence sequence) {
    this.sequence = sequence;
  }

  public ViewCharSequence getViewCharSequence() {
    return sequence;
  }

  public char first() {
    index = 0;
    return current();
  }

  public char last() {
    index = Math.max(0, sequence.length() - 1);
    return current();
  }

  public char current() {
    return index >= 0 && index < sequence.length() ? sequence.charAt(index) : DONE;
  }

  public char next() {
    if (index < sequence.length()) {
      index++;
    }
    return current();
  }

  public char previous() {
    if (index <= 0) {
      return DONE;
    }
    index--;
    return current();
  }

  public char setIndex(final int position) {
    if (position < 0 || position > sequence.length()) {
      throw new IllegalArgumentException("index " + position);
    }
    index = position;
    return current();
  }

  public int getBeginIndex() {
    return 0;
  }

  public int getEndIndex() {
    return sequence.length();
  }

  public int getIndex() {
    return index;
  }

  public Object clone() {
    final ViewCharacterIterator copy = new ViewCharacterIterator(sequence);
    copy.index = index;
    return copy;
  }
}
