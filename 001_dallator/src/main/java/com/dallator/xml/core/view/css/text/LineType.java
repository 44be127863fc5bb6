package com.dallator.xml.core.view.css.text;

/**
 * The type of a text's line.
 */
public enum LineType {

  /**
   * Single underline.
   *
   */
  UNDERLINE,

  /**
   * Secondary underline. In printing also known as double underline.
   *
   */
  SECONDARY_UNDERLINE,

  /**
   * Strikethrough - a line through the center of the text.
   *
   */
  STRIKETHROUGH,

  /**
   * Overline - a line above the text.
   *
   */
  OVERLINE;

  /**
   * Case-insensitive lookup that returns null for an unknown name; a null argument still throws
   * NullPointerException.
   */
  public static LineType valueOfSave(String stringValue) {
    try {
      return valueOf(stringValue.toUpperCase());
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

}
