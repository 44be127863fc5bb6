/*
 * What a text factory needs to make a Text: the box the text belongs to (its style decides how
 * the text is drawn), the attributed string and the position of its baseline start.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.BoxView;

import java.text.AttributedCharacterIterator;

public final class TextDescriptor {

  private final BoxView boxView;
  private final AttributedCharacterIterator string;
  private final float x;
  private final float y;

  public TextDescriptor(final BoxView boxView, final AttributedCharacterIterator string, final float x,
      final float y) {
    this.boxView = boxView;
    this.string = string;
    this.x = x;
    this.y = y;
  }

  public BoxView getBoxView() {
    return boxView;
  }

  public AttributedCharacterIterator getString() {
    return string;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }
}
