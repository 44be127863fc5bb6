/*
 * A character iterator over a view character sequence.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.StringToolkit;

public class ViewCharacterIterator extends StringToolkit.CharSequenceIterator {

  /**
   * The same sequence handed to the base constructor, kept with its view type so
   * getViewCharSequence returns it without a cast.
   */
  private final ViewCharSequence sequence;

  public ViewCharacterIterator(final ViewCharSequence sequence) {
    super(sequence);
    this.sequence = sequence;
  }

  public ViewCharSequence getViewCharSequence() {
    return sequence;
  }
}
