package com.dallator.edf.spellcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryPoint;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The background check (ticker on the event thread) marks the word the engine's dictionary does not
 * know and leaves the known one unmarked.
 */
class BackgroundSpellCheckTest {
  @Test
  void backgroundCheckMarksTheMisspelledWord() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello wrold</p>");
    f.component.setSpellCheckEngine(new SpellCheckWalkerTest.DictionaryEngine());
    SpellChecker checker = f.component.getSpellChecker();
    javax.swing.SwingUtilities.invokeAndWait(() -> { checker.init(); checker.setEnabled(true); });
    Node text = f.element("p", 0).getFirstChild();
    long until = System.currentTimeMillis() + 5000;
    boolean[] marked = new boolean[2];
    while (System.currentTimeMillis() < until) {
      javax.swing.SwingUtilities.invokeAndWait(() -> {
        MisspelledMarkerHandler handler = checker.getMisspelledMarkerHandler();
        if (handler != null) {
          Word wrong = new Word(new BoundaryPoint(text, 8), checker.getViewCharSequence());
          wrong.init();
          Word right = new Word(new BoundaryPoint(text, 1), checker.getViewCharSequence());
          right.init();
          marked[0] = handler.isMarked(wrong);
          marked[1] = handler.isMarked(right);
        }
      });
      if (marked[0]) break;
      Thread.sleep(100);
    }
    assertNotNull(checker.getMisspelledMarkerHandler());
    assertTrue(marked[0], "wrold marked");
    assertFalse(marked[1], "Hello not marked");
  }
}
