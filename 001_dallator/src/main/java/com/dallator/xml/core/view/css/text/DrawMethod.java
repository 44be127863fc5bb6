/*
 * How a text factory draws the strings of a box: as plain strings, as attributed strings, or as
 * glyph vectors with each character placed at its own position.
 */
package com.dallator.xml.core.view.css.text;

public enum DrawMethod {
  DRAW_STRING,
  DRAW_ATTRIBUTED_STRING,
  DRAW_GLYPH_VECTOR
}
