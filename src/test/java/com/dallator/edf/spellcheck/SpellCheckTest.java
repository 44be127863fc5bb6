package com.dallator.edf.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The spell checker of an editor on a small XHTML document, with an engine that takes every word
 * beginning with "wr" for misspelled.
 */
class SpellCheckTest {

  /** Words beginning with "wr" are wrong; nothing is learnt and nothing suggested. */
  static final class WrEngine implements SpellCheckEngine {
    public String[] getSupportedLanguages() { return new String[] {"en"}; }
    public boolean isMisspelledWord(String word, String language) { return word.startsWith("wr"); }
    public int allowsWordLearning() { return 0; }
    public void learnWord(String word, String language, int context) { }
    public void unlearnWord(String word, String language, int context) { }
    public boolean hasSuggestions() { return false; }
    public String[] getSuggestions(String word, String language) { return new String[0]; }
    public int allowsSuggestionLearning() { return 0; }
    public void learnSuggestion(String misspelledWord, String correction, String language, int context) { }
    public void unlearnSuggestion(String misspelledWord, String correction, String language, int context) { }
    public boolean setLanguage(String language) { return true; }
    public String getLanguage() { return "en"; }
  }

  private XHTMLFixture fixture;

  private SpellChecker open(String body) throws Throwable {
    onEdt(() -> {
      try {
        fixture = new XHTMLFixture(body);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
      fixture.component.setSize(600, 800);
      fixture.component.setSpellCheckEngine(new WrEngine());
      fixture.component.getSpellChecker().setEnabled(true);
    });
    return fixture.component.getSpellChecker();
  }

  /** Runs the steps on the Event Dispatch Thread, as the program drives the component. */
  private static void onEdt(Runnable steps) throws Throwable {
    try {
      SwingUtilities.invokeAndWait(steps);
    } catch (InvocationTargetException ex) {
      throw ex.getCause();
    }
  }

  @Test
  void walkerFindsTheWrongWordsOfARangeInsideTheDocument() throws Throwable {
    SpellChecker checker = open("<p>a wrold</p><p>fine wrods and wrang</p>");
    onEdt(() -> {
      Node text = fixture.element("p", 1).getFirstChild();
      // The walker's range is the second paragraph; its offsets count from that paragraph.
      SpellCheckWalker walker = new SpellCheckWalker(checker, BoundaryContainer.fromNodeContents(fixture.element("p", 1)));
      assertNotNull(walker.next());
      assertEquals("wrods", walker.getProblemText());
      assertNotNull(walker.next());
      assertEquals("wrang", walker.getProblemText());
      assertNull(walker.next());

      // Set inside "wrods", the walker goes on from the start of that word.
      walker.setPosition(new BoundaryPoint(text, 9));
      assertNotNull(walker.next());
      assertEquals("wrods", walker.getProblemText());

      walker.setPositionToEnd();
      assertNotNull(walker.getPreviousWrongWord());
      assertEquals("wrang", walker.getCurrentWord());
      assertNotNull(walker.getPreviousWrongWord());
      assertEquals("wrods", walker.getCurrentWord());
    });
  }
}
