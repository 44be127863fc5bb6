/*
 * The sequence of a box without text of its own, such as an empty block or a replaced element:
 * no characters, at the index where the box stands in the view's text.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

public class EmptyViewCharSequence extends ViewCharSequenceHolder {

  private int start = -1;
  private int builtAt = -1;

  public EmptyViewCharSequence(final BoxView box) {
    super(box);
  }

  protected int getStart() {
    final DefaultViewCharSequence root = getRootSequence();
    if (builtAt != root.getGeneration()) {
      start = root.findRange(box)[0];
      builtAt = root.getGeneration();
    }
    return start;
  }

  public int length() {
    return 0;
  }

  public void invalidate() {
    builtAt = -1;
  }
}
