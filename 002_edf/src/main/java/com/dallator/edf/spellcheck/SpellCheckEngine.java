package com.dallator.edf.spellcheck;

/**
 * A spell check engine: answers from its dictionaries whether a word is misspelled in a language
 * and which corrections it suggests, and learns words the user adds. The component's spell
 * checker asks its engine (see <code>JXMLComponent.setSpellCheckEngine</code>).
 * <p>
 * The learning methods take a context hint that tells the engine what the user asked for, such as
 * adding the word to the user dictionary (2) or ignoring it everywhere in this document (4).
 */
public interface SpellCheckEngine {

  /**
   * Returns the languages the engine has dictionaries for.
   */
  public String[] getSupportedLanguages();

  /**
   * Returns true if the word is not in the dictionaries of the given language.
   * @param word the word
   * @param language the language, or null for the engine's current language
   */
  public boolean isMisspelledWord(String word, String language);

  /**
   * Returns the kinds of word learning the engine supports as a bit set of context hints; zero
   * means words cannot be learned.
   */
  public int allowsWordLearning();

  /**
   * Adds a word to a dictionary of the given language.
   * @param context the context hint
   */
  public void learnWord(String word, String language, int context);

  /**
   * Removes a learned word again.
   * @param context the context hint
   */
  public void unlearnWord(String word, String language, int context);

  /**
   * Returns true if the engine can suggest corrections.
   */
  public boolean hasSuggestions();

  /**
   * Returns the suggested corrections for a word, best first.
   */
  public String[] getSuggestions(String word, String language);

  /**
   * Returns the kinds of suggestion learning the engine supports; zero for none.
   */
  public int allowsSuggestionLearning();

  /**
   * Learns that a misspelled word is corrected to the given correction.
   */
  public void learnSuggestion(String misspelledWord, String correction, String language, int context);

  /**
   * Forgets a learned correction.
   */
  public void unlearnSuggestion(String misspelledWord, String correction, String language, int context);

  /**
   * Sets the current language; returns false if the engine does not support it.
   */
  public boolean setLanguage(String language);

  /**
   * Returns the current language.
   */
  public String getLanguage();

}
