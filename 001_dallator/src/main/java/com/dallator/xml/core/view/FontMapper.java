/*
 * Maps the font family names of style sheets to the names of the fonts the platform has, for
 * example "Times New Roman" to "serif". Names without a mapping stay as they are.
 */
package com.dallator.xml.core.view;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FontMapper {

  private final Map mappings = new HashMap();

  public void setFontMapping(final String family, final String fontName) {
    if (family != null) {
      if (fontName == null) {
        mappings.remove(family.toLowerCase(Locale.ENGLISH));
      } else {
        mappings.put(family.toLowerCase(Locale.ENGLISH), fontName);
      }
    }
  }

  /**
   * The font name for the family, matched without regard to case.
   */
  public String getFontName(final String family) {
    if (family == null) {
      return null;
    }
    final String fontName = (String) mappings.get(family.toLowerCase(Locale.ENGLISH));
    return fontName != null ? fontName : family;
  }
}
