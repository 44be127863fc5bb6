package com.dallator.edf.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.lang.reflect.InvocationTargetException;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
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

  /** Waits up to five seconds for the condition, asked on the Event Dispatch Thread. */
  private static boolean waitFor(BooleanSupplier condition) throws Throwable {
    boolean[] met = new boolean[1];
    for (int i = 0; i < 100 && !met[0]; i++) {
      Thread.sleep(50);
      onEdt(() -> met[0] = condition.getAsBoolean());
    }
    return met[0];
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

  @Test
  void insertedParagraphStartingWithAnEmptyElementIsChecked() throws Throwable {
    SpellChecker checker = open("<p>a wrold</p>");
    Node first = fixture.element("p", 0).getFirstChild();
    assertTrue(waitFor(() -> checker.getMisspelledMarkerHandler().isMarked(new BoundaryPoint(first, 2))
        && !checker.isBackgroundCheckerRunning()), "the document is checked");

    // The paragraph is inserted whole, as a paste does; its first child holds no text.
    Node[] inserted = new Node[1];
    onEdt(() -> {
      Element p = fixture.document.createElementNS("http://www.w3.org/1999/xhtml", "p");
      p.appendChild(fixture.document.createElementNS("http://www.w3.org/1999/xhtml", "br"));
      inserted[0] = p.appendChild(fixture.document.createTextNode("wrods"));
      fixture.element("body", 0).appendChild(p);
    });
    assertTrue(waitFor(() -> checker.getMisspelledMarkerHandler().isMarked(new BoundaryPoint(inserted[0], 0))),
        "the inserted word is checked");
  }
}
