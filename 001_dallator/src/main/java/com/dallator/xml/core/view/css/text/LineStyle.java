/*
 * Line styles for text decorations; valueOfSave matches a name case-insensitively and returns null
 * when nothing matches.
 */
package com.dallator.xml.core.view.css.text;

/**
 * The styles of a line.
 * 
 */
public enum LineStyle {

  SOLID,
  DOUBLE,
  DOTTED,
  DASHED,
  WAVY,
  WIGGLY;
  
  public static LineStyle valueOfSave(String name) {
    try {
      return LineStyle.valueOf(name.toUpperCase());
    } catch (IllegalArgumentException iae) {
      return null;
    }
  }
}
