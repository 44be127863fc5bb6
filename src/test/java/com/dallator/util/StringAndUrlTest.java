/*
 * Static string, text search and URL helpers are called with small inputs, and each expected value
 * pins down an edge case such as null against an empty string, mixed line ends, non-breaking
 * spaces, case, or relative paths.
 */
package com.dallator.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.util.text.Span;
import com.dallator.util.url.ImportHandler;
import com.dallator.util.url.URLToolkit;

import java.text.BreakIterator;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * String, text search and URL helpers.
 */
class StringAndUrlTest {

  @Test
  void comparesSplitsAndCleansStrings() {
    // stringEquals treats null and "" as equal, while objectEquals does not; with true as the
    // third argument, "P" and "p" compare equal.
    assertTrue(StringToolkit.stringEquals(null, "", false));
    assertFalse(StringToolkit.objectEquals(null, "", false));
    assertTrue(StringToolkit.objectEquals("P", "p", true));
    assertArrayEquals(new String[] {"a", "b"}, StringToolkit.tokenize(" a  b ", " "));
    // CRLF and a lone CR are both replaced by the given separator.
    assertEquals("x\ny\nz", StringToolkit.convertLF("x\r\ny\rz", "\n"));
    // The non-breaking space and the tab count as whitespace: the run collapses to one space and
    // both ends are trimmed.
    assertEquals("a b", StringToolkit.cleanWhitespaces(" a \u00a0\t b ", true));
    assertTrue(StringToolkit.isOfType("\u00a0\u00a0", StringToolkit.NBSP_FILTER));
    assertFalse(StringToolkit.isOfType("", StringToolkit.NBSP_FILTER));
    assertTrue(StringToolkit.hasContent(" "), "a typed space is content to insert");
    assertFalse(StringToolkit.hasContent(""));

    // The shared prefix "hello " is 6 characters, so the difference starts at 6, with nothing in
    // the first string and "brave " in the second; equal strings give -1.
    StringToolkit.Diff diff = new StringToolkit.Diff("hello world", "hello brave world");
    assertEquals(6, diff.getDiffStart());
    assertEquals("", diff.getDiffA());
    assertEquals("brave ", diff.getDiffB());
    assertEquals(-1, new StringToolkit.Diff("same", "same").getDiffStart());
  }

  @Test
  void findsWordsAndText() {
    BreakIterator words = BreakIterator.getWordInstance(Locale.ENGLISH);
    // Offset 6 lies in "hello", which spans 4 to 9; offset 3 is the space after "say", so no word
    // is found there.
    Span word = StringToolkit.getCurrentWord("say hello now", 6, words);
    assertEquals(4, word.index);
    assertEquals(9, word.getEnd());
    assertNull(StringToolkit.getCurrentWord("say hello now", 3, words));
    assertEquals(3, StringToolkit.getNextWord("say hello now", 0, words));

    // Searching from 1 with false finds "A" at 3 for "a", so false ignores case; lastIndexOf from
    // 2 likewise matches "ab" at 0.
    assertEquals(3, TextSearch.indexOf("abcABC", 1, "a", false));
    assertEquals(3, TextSearch.indexOf("abcABC", 1, "AB", true));
    assertEquals(0, TextSearch.lastIndexOf("abcABC", 2, "AB", false));
    // A non-breaking space counts as a separator, and a backspace is not insertable text.
    assertTrue(TextSearch.containsAny("a\u00a0b", TextSearch.SEPARATOR_CHARS));
    assertFalse(TextSearch.isInsertable("\b"));
  }

  @Test
  void buildsAndCleansUrls() throws Exception {
    // The relative name replaces the last path segment of the base URL.
    assertEquals("http://h/a/c.html", URLToolkit.newURL("http://h/a/b.html", "c.html").toString());
    assertEquals("file", URLToolkit.makeURL("/tmp/some file.txt").getProtocol());
    // The space becomes %20, and ä becomes its two UTF-8 bytes, each percent-encoded.
    assertEquals("http://h/a%20b%C3%A4", URLToolkit.getCleanURI("http://h/a b\u00e4").toString());
    assertEquals("data:text/plain;base64,aGk=", URLToolkit.makeDataURI("hi".getBytes("UTF-8"), "text/plain"));
    // The "." and ".." segments are resolved away, and null passes through as null.
    assertEquals("http://h/b/c", ImportHandler.normalizeURI("http://h/a/../b/./c"));
    assertNull(ImportHandler.normalizeURI(null));
  }
}
