package com.dallator.util;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Creates break iterators. DEFAULT creates word iterators for the default locale.
 */
public class BreakIteratorFactory {

  /** Creates word break iterators for the default locale. */
  public static final BreakIteratorFactory DEFAULT = new BreakIteratorFactory(false);

  private final boolean sentences;

  protected BreakIteratorFactory(boolean sentences) {
    this.sentences = sentences;
  }

  /**
   * Returns a new break iterator of this factory's kind for the default locale.
   */
  public BreakIterator createBreakIterator() {
    Locale locale = Locale.getDefault();
    return sentences ? BreakIterator.getSentenceInstance(locale) : BreakIterator.getWordInstance(locale);
  }

  /** Returns a new word break iterator for the default locale. */
  public static BreakIterator getWordInstance() {
    return BreakIterator.getWordInstance();
  }

  /** Returns a new sentence break iterator for the default locale. */
  public static BreakIterator getSentenceInstance() {
    return BreakIterator.getSentenceInstance();
  }
}
