package com.dallator.xml.core.view.css.hyphenation;

import org.apache.fop.hyphenation.Hyphenation;
import org.w3c.dom.css.CSSValue;

/**
 * A hyphenation engine utilizing the Hyphenator of Apache FOP.
 * Requires the class <code>org.apache.fop.hyphenation.Hyphenator</code> to be available during runtime.
 */
public class FopHyphenationEngine implements HyphenationEngine {

  /**
   * Set once the FOP hyphenator throws an Error; from then on every call returns null without
   * retrying.
   */
  private boolean disabled = false;


  /**
   * A wrapper for a Hyphenation object.
   */
  static class FopHyphenationBreak implements HyphenationBreak {


    private org.apache.fop.hyphenation.Hyphenation hyphenation;

    /**
     * Creates a wrapper.
     * @param hyphenation The FOP hyphenation object.
     */
    FopHyphenationBreak(org.apache.fop.hyphenation.Hyphenation hyphenation) {
      this.hyphenation = hyphenation;
    }

    public int getHyphenationPoint(int index) {
      // Also guards a null wrapped object, so an out-of-range or negative index yields -1 rather
      // than an exception.
      if (isInvalidPoint(index)) return -1;
      return hyphenation.getHyphenationPoints()[index];
    }

    public String getPreHyphenText(int index) {
      if (isInvalidPoint(index)) return null;
      return hyphenation.getPreHyphenText(index);
    }

    public String getPostHyphenText(int index) {
      if (isInvalidPoint(index)) return null;
      return hyphenation.getPostHyphenText(index);
    }

    public int length() {
      return hyphenation != null ? hyphenation.length() : 0;
    }

    private boolean isInvalidPoint(int index) {
      if (hyphenation == null || index < 0) {
        return true;
      }
      int[] points = hyphenation.getHyphenationPoints();
      // A null points array counts as no valid index at all, so every accessor falls back to its
      // "out of range" value.
      return points == null || index >= points.length;
    }

    /**
     * Returns a string representation of the line-heyphenations.
     * @return The string representing the hyphenation positions. Suffix and prefix characters
     * for each hyphenation are not shown.
     */
    public String toString() {
      return hyphenation != null ? hyphenation.toString() : super.toString();
    }

  };

  /**
   * Hyphenates a word utilizing the hyphenator of FOP.
   * @param languageAndCountry The language (and optionally country) string.
   * @param resource The resource descriptor, providing the location of the hyphenation patterns.
   * See {@link TextData#getHyphenateResource()} for further details.
   * @param word The text-values of the word to hyphenate
   * @return The Hyphenation result, or <code>null</code> if no hyphenation
   * can be found. This hyphenation contains all permitted hyphenation positions.
   */
  public HyphenationEngine.HyphenationBreak hyphenate(String languageAndCountry, CSSValue resource, String word) {
    if (disabled) {
      return null;
    }
    assert languageAndCountry != null;
    // Splits "en_US" or "en-US" into language "en" and country "US". "en_" yields language "en"
    // with no country, and codes without a separator at position 2 are passed unchanged as the
    // language.
    String language = languageAndCountry;
    String country = null;
    int len = languageAndCountry.length();
    if (len > 2) {
      switch (languageAndCountry.charAt(2)) {
        case '_' :
        case '-' :
          if (len > 3) {
            country = languageAndCountry.substring(3);
          }
          language = languageAndCountry.substring(0, 2);
      }
    }
    try {
      // The last two arguments are the minimum character counts before and after a break handed to
      // FOP. The stricter hyphenate-before/after limits are applied afterwards by the caller.
      Hyphenation hyph = org.apache.fop.hyphenation.Hyphenator.hyphenate(language, country, word, 1, 1);
      return hyph != null ? new FopHyphenationBreak(hyph) : null;
    }  catch (Error ex) {
      // completely disabling hyphenation if something is wrong.
      disabled = true;
    }
    return null;
  }
}
