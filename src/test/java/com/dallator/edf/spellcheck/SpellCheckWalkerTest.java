package com.dallator.edf.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryPoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The walker finds the words the engine's dictionary does not know, in document order.
 */
class SpellCheckWalkerTest {

  /** An engine that answers from a small word list. */
  static final class DictionaryEngine implements SpellCheckEngine {
    private final Set<String> words = new HashSet<>(Arrays.asList("hello", "big", "world", "the", "is", "round"));

    public String[] getSupportedLanguages() { return new String[] {"en"}; }
    public boolean isMisspelledWord(String word, String language) {
      return word.trim().length() > 0 && Character.isLetter(word.trim().charAt(0)) && !words.contains(word.trim().toLowerCase());
    }
    public int allowsWordLearning() { return 1; }
    public void learnWord(String word, String language, int context) { words.add(word.toLowerCase()); }
    public void unlearnWord(String word, String language, int context) { words.remove(word.toLowerCase()); }
    public boolean hasSuggestions() { return false; }
    public String[] getSuggestions(String word, String language) { return new String[0]; }
    public int allowsSuggestionLearning() { return 0; }
    public void learnSuggestion(String misspelledWord, String correction, String language, int context) { }
    public void unlearnSuggestion(String misspelledWord, String correction, String language, int context) { }
    public boolean setLanguage(String language) { return true; }
    public String getLanguage() { return "en"; }
  }

  @Test
  void misspelledWordsAreFoundInOrder() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello wrold</p><p>The world is rund</p>");
    f.component.setSpellCheckEngine(new DictionaryEngine());
    SpellCheckWalker walker = new SpellCheckWalker(new SpellChecker(f.component));
    walker.setCheckRangeToDocumentRoot();
    BoundaryPoint first = walker.next();
    assertNotNull(first);
    assertEquals("wrold", walker.getProblemText().trim());
    assertNotNull(walker.next());
    assertEquals("rund", walker.getProblemText().trim());
    assertNull(walker.next());
  }
}
