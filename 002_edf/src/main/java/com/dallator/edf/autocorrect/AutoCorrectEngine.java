package com.dallator.edf.autocorrect;

import java.util.Map;

/**
 * An autocorrection dictionary: maps typed text to its replacement, per language, and learns new
 * pairs. The component's autocorrect listeners ask the engine set with
 * <code>JXMLComponent.setAutoCorrectEngine</code>.
 */
public interface AutoCorrectEngine {

  /**
   * Returns the kinds of learning the engine supports as a bit set of context hints; zero means
   * it learns nothing.
   */
  public int allowsAutoCorrectionLearning();

  /**
   * Returns the replacement for the typed text in the given language, or null if there is none.
   */
  public String getAutoReplacementWord(CharSequence line, String locale);

  /**
   * Returns all replacements the engine knows.
   */
  public Map getAutoReplacements();

  /**
   * Learns that the typed text is replaced by the replacement in the given language.
   * @param when the context hint
   */
  public void learnAutoCorrection(String line, String replacement, String locale, int when);

  /**
   * Forgets a learned replacement.
   * @param when the context hint
   */
  public void unlearnAutoCorrection(String line, String replacement, String locale, int when);

  /**
   * Sets the current language; returns false if the engine has no replacements for it.
   */
  public boolean setLanguage(String language);

  /**
   * Returns the current language.
   */
  public String getLanguage();

  /**
   * Adds a correction; the same as {@link #learnAutoCorrection(String, String, String, int)}.
   */
  public default void addCorrection(String line, String replacement, String locale, int when) {
    learnAutoCorrection(line, replacement, locale, when);
  }

}
