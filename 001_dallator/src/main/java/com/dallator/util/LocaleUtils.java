package com.dallator.util;

import java.util.Locale;

/**
 * Formats locales the way browsers report them.
 */
public class LocaleUtils {

  private LocaleUtils() {
  }

  /**
   * Returns the language and country of the locale in the form "en-US" (the language alone if
   * there is no country); null for null.
   */
  public static String format(Locale locale) {
    if (locale == null) {
      return null;
    }
    String country = locale.getCountry();
    return country.length() > 0 ? locale.getLanguage() + "-" + country : locale.getLanguage();
  }
}
