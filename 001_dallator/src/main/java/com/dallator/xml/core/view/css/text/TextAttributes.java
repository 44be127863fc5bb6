/*
 * The attribute keys the renderer adds to styled text for its own decorations.
 */
package com.dallator.xml.core.view.css.text;

import java.text.AttributedCharacterIterator;

public final class TextAttributes {

  private TextAttributes() {
  }

  /**
   * A key of a text attribute of the renderer.
   */
  public static final class Key extends AttributedCharacterIterator.Attribute {

    public Key(final String name) {
      super(name);
    }
  }
}
