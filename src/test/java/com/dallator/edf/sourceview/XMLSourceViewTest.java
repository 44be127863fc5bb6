/*
 * Loads a short XML string into the source view and reads the token list of its syntax document.
 * It checks which token id covers chosen offsets, compares one style colour with the defaults, and
 * checks the changed flag before and after an edit. The second test checks that a comment and a
 * quoted value keep their ids past a line break.
 */
package com.dallator.edf.sourceview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The source view shows the XML source in syntax colours and edits it.
 */
class XMLSourceViewTest {

  /**
   * Each token is read as {start, length, id}, and the id of the first token whose half-open range
   * holds the offset is returned. So {3, 4, 6} answers 6 for offsets 3 to 6 but not for 7, and -1
   * means no token covers the offset.
   */
  private static int tokenAt(List<int[]> tokens, int offset) {
    for (int[] token : tokens) {
      if (offset >= token[0] && offset < token[0] + token[1]) {
        return token[2];
      }
    }
    return -1;
  }

  @Test
  void showsXmlInTokenColoursAndTracksEdits() throws Exception {
    XMLSourceView view = new XMLSourceView();
    String source = "<p class=\"a\">x &amp; y<!-- c --></p>";
    view.init(source);
    SyntaxDocument document = view.getTextArea().getDocument();
    List<int[]> tokens = document.getTokens();
    assertEquals(6, tokenAt(tokens, source.indexOf("<p")));
    assertEquals(3, tokenAt(tokens, source.indexOf("\"a\"")));
    assertEquals(5, tokenAt(tokens, source.indexOf("&amp;")));
    assertEquals(1, tokenAt(tokens, source.indexOf("<!--")));
    assertEquals(0, tokenAt(tokens, source.indexOf("x ")));
    assertEquals(document.getStyle(3).getColor(), XMLDefaults.getDefaultSyntaxStyles()[3].getColor());
    assertFalse(view.hasChanged());

    // The "new " inserted before the x must set the changed flag and be tokenized again with id 0,
    // like the plain x it joins.
    document.insertString(source.indexOf("x"), "new ", null);
    assertTrue(view.hasChanged());
    assertTrue(view.getText().contains("new x"));
    assertEquals(0, tokenAt(document.getTokens(), view.getText().indexOf("new")));
  }

  @Test
  void commentsAndQuotedValuesContinueOnTheNextLine() {
    XMLSourceView view = new XMLSourceView();
    String source = "<!-- a\nb -->\n<a href=\"x\ny\">";
    view.init(source);
    List<int[]> tokens = view.getTextArea().getDocument().getTokens();
    assertEquals(1, tokenAt(tokens, source.indexOf("b -->")));
    assertEquals(3, tokenAt(tokens, source.indexOf("y\"")));
    assertEquals(6, tokenAt(tokens, source.indexOf("<a")));
  }
}
