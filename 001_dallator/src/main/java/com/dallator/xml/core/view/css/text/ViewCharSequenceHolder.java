/*
 * The character sequence a box keeps for its part of the view's text. It is built lazily and
 * invalidated when the box is laid out again.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

public abstract class ViewCharSequenceHolder extends AbstractViewCharSequence {

  protected final BoxView box;

  protected ViewCharSequenceHolder(final BoxView box) {
    this.box = box;
  }

  public final BoxView getBoxView() {
    return box;
  }

  protected DefaultViewCharSequence getRootSequence() {
    return (DefaultViewCharSequence) box.getViewRoot().getViewCharSequence();
  }

  /**
   * Marks the sequence to be computed again on its next use.
   */
  public abstract void invalidate();

  /**
   * Drops everything computed, as for a new view tree.
   */
  public void reset() {
    invalidate();
  }
}
