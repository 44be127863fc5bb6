package com.dallator.util;

import java.util.Locale;

/**
 * Converts locales to language codes as used in documents (xml:lang, CSS :lang()).
 */
public class LocaleConverter {

  private LocaleConverter() {
  }

  /**
   * Returns the language tag of the locale, such as "en" or "de-CH"; null for null.
   */
  public static String convert(Locale locale) {
    return locale != null ? locale.toLanguageTag() : null;
  }
}
