/*
 * The sequence of a box with content: the characters of all text and replaced boxes below it,
 * as they stand in the view's text.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

public class ChildrenViewCharSequence extends ViewCharSequenceHolder {

  private int start;
  private int length;
  private int builtAt = -1;

  public ChildrenViewCharSequence(final BoxView box) {
    super(box);
  }

  private void ensure() {
    final DefaultViewCharSequence root = getRootSequence();
    if (builtAt != root.getGeneration()) {
      final int[] range = root.findRange(box);
      start = range[0];
      length = range[1] - range[0];
      builtAt = root.getGeneration();
    }
  }

  protected int getStart() {
    ensure();
    return start;
  }

  public int length() {
    ensure();
    return length;
  }

  public void invalidate() {
    builtAt = -1;
  }
}
