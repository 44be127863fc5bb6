package com.dallator.util;

import com.dallator.util.text.Span;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Static helpers for strings: null-safe comparisons, tokenizing, whitespace handling, character
 * filters, a simple two-string difference and word and sentence navigation over any
 * CharSequence with a BreakIterator.
 */
public class StringToolkit {

  /** The no-break space as a string. */
  public static final String STRING_NBSP = "\u00a0";

  /** A single space. */
  public static final String STRING_SPACE = " ";

  /** The line feed. */
  public static final String STRING_NEW_LINE = "\n";

  /** The pilcrow sign shown for paragraph ends. */
  public static final String STRING_PARAGRAPH_SYMBOL = "\u00b6";

  /** An empty string array. */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  /**
   * A character filter.
   */
  public interface Filter {

    /**
     * Returns true if the character passes the filter.
     */
    boolean accept(char ch);
  }

  /** Accepts whitespace and the no-break space. */
  public static final Filter WHITESPACE_OR_NBSP_FILTER = new Filter() {
    public boolean accept(char ch) {
      return isWhitespaceOrNBSP(ch);
    }
  };

  /** Accepts the no-break space only. */
  public static final Filter NBSP_FILTER = new Filter() {
    public boolean accept(char ch) {
      return ch == '\u00a0';
    }
  };

  /** Accepts letters and digits. */
  public static final Filter LETTER_OR_DIGIT_FILTER = new Filter() {
    public boolean accept(char ch) {
      return Character.isLetterOrDigit(ch);
    }
  };

  /**
   * The difference of two strings: the common head and tail are stripped, what is left of the
   * first string is the removed part (diffA), what is left of the second the inserted part
   * (diffB). The start is -1 when the strings are equal.
   */
  public static class Diff {

    private int diffStart = -1;
    private String diffA = "";
    private String diffB = "";

    public Diff(String a, String b) {
      if (a == null) {
        a = "";
      }
      if (b == null) {
        b = "";
      }
      if (!a.equals(b)) {
        int lengthA = a.length();
        int lengthB = b.length();
        int start = 0;
        int max = Math.min(lengthA, lengthB);
        while (start < max && a.charAt(start) == b.charAt(start)) {
          start++;
        }
        int endA = lengthA;
        int endB = lengthB;
        while (endA > start && endB > start && a.charAt(endA - 1) == b.charAt(endB - 1)) {
          endA--;
          endB--;
        }
        diffStart = start;
        diffA = a.substring(start, endA);
        diffB = b.substring(start, endB);
      }
    }

    /** Returns the offset of the first difference, or -1 if the strings are equal. */
    public int getDiffStart() {
      return diffStart;
    }

    /** Returns the part of the first string that differs. */
    public String getDiffA() {
      return diffA;
    }

    /** Returns the part of the second string that differs. */
    public String getDiffB() {
      return diffB;
    }

    public String toString() {
      return "Diff[" + diffStart + ", -\"" + diffA + "\", +\"" + diffB + "\"]";
    }
  }

  private StringToolkit() {
  }

  /**
   * Returns true if the string is null or has no characters.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Returns true if the string holds at least one character; whitespace counts (a typed space or
   * the spaces of a tab are content to insert).
   */
  public static boolean hasContent(String s) {
    return s != null && s.length() > 0;
  }

  /**
   * Compares two strings; null is only equal to null.
   */
  public static boolean objectEquals(String a, String b, boolean ignoreCase) {
    if (a == null || b == null) {
      return a == b;
    }
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  /**
   * Compares two strings as text, a null string being the same text as an empty one.
   */
  public static boolean stringEquals(String a, String b, boolean ignoreCase) {
    return objectEquals(a == null ? "" : a, b == null ? "" : b, ignoreCase);
  }

  /**
   * Compares two string arrays element by element; null arrays are only equal to null.
   */
  public static boolean arrayEquals(String[] a, String[] b, boolean ignoreCase) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (!objectEquals(a[i], b[i], ignoreCase)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if the array holds the string.
   */
  public static boolean contains(String[] list, String s, boolean ignoreCase) {
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        if (objectEquals(list[i], s, ignoreCase)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the one character string of the character.
   */
  public static String createString(char ch) {
    return String.valueOf(ch);
  }

  /**
   * Returns the string of the Unicode code point.
   */
  public static String createString(int codePoint) {
    return new String(Character.toChars(codePoint));
  }

  /**
   * Appends the character count times.
   */
  public static void appendCharacter(StringBuffer buffer, char ch, int count) {
    for (int i = 0; i < count; i++) {
      buffer.append(ch);
    }
  }

  /**
   * Splits the string at any of the delimiter characters; empty tokens are dropped.
   */
  public static String[] tokenize(String s, String delimiters) {
    if (s == null) {
      return EMPTY_STRING_ARRAY;
    }
    StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
    ArrayList list = new ArrayList();
    while (tokenizer.hasMoreTokens()) {
      list.add(tokenizer.nextToken());
    }
    return (String[])list.toArray(new String[list.size()]);
  }

  /**
   * Replaces every line end (CR LF, CR or LF) with the given line separator.
   */
  public static String convertLF(String s, String lineSeparator) {
    if (s == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer(s.length());
    int length = s.length();
    for (int i = 0; i < length; i++) {
      char ch = s.charAt(i);
      if (ch == '\r') {
        if (i + 1 < length && s.charAt(i + 1) == '\n') {
          i++;
        }
        buffer.append(lineSeparator);
      }
      else if (ch == '\n') {
        buffer.append(lineSeparator);
      }
      else {
        buffer.append(ch);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns true if the string is not empty and every character passes the filter.
   */
  public static boolean isOfType(String s, Filter filter) {
    if (isEmpty(s) || filter == null) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!filter.accept(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true for whitespace characters and the no-break space.
   */
  public static boolean isWhitespaceOrNBSP(char ch) {
    return ch == '\u00a0' || Character.isWhitespace(ch);
  }

  /**
   * Replaces each run of whitespace (including no-break spaces) with one space, and removes
   * leading and trailing whitespace if trim is set.
   */
  public static String cleanWhitespaces(String s, boolean trim) {
    if (s == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer(s.length());
    boolean inSpace = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (isWhitespaceOrNBSP(ch)) {
        inSpace = true;
      }
      else {
        if (inSpace && (buffer.length() > 0 || !trim)) {
          buffer.append(' ');
        }
        inSpace = false;
        buffer.append(ch);
      }
    }
    if (inSpace && !trim) {
      buffer.append(' ');
    }
    return buffer.toString();
  }

  // Word and sentence navigation.

  /**
   * Returns the word around the index, the text between the breaks before and after it, or null
   * if the index is outside the text or that text holds no letter or digit.
   */
  public static Span getCurrentWord(CharSequence text, int index, BreakIterator breaker) {
    Span section = getCurrentWordSection(text, index, breaker);
    if (section != null) {
      for (int i = section.index; i < section.getEnd(); i++) {
        if (Character.isLetterOrDigit(text.charAt(i))) {
          return section;
        }
      }
    }
    return null;
  }

  /**
   * Returns the text between the breaks before and after the index, a word or the separator
   * between words, or null if the index is outside the text.
   */
  public static Span getCurrentWordSection(CharSequence text, int index, BreakIterator breaker) {
    if (text == null || index < 0 || index >= text.length()) {
      return null;
    }
    breaker.setText(new CharSequenceIterator(text));
    int start = breaker.isBoundary(index) ? index : breaker.preceding(index);
    int end = breaker.following(index);
    if (start == BreakIterator.DONE) {
      start = 0;
    }
    if (end == BreakIterator.DONE) {
      end = text.length();
    }
    return new Span(start, end - start);
  }

  /**
   * Returns the first word break after the index, or -1 if there is none.
   */
  public static int getNextWord(CharSequence text, int index, BreakIterator breaker) {
    return following(text, index, breaker);
  }

  /**
   * Returns the last word break before the index, or -1 if there is none.
   */
  public static int getPreviousWord(CharSequence text, int index, BreakIterator breaker) {
    return preceding(text, index, breaker);
  }

  /**
   * Returns the first sentence break after the index, or -1 if there is none.
   */
  public static int getNextSentence(CharSequence text, int index, BreakIterator breaker) {
    return following(text, index, breaker);
  }

  /**
   * Returns the last sentence break before the index, or -1 if there is none.
   */
  public static int getPreviousSentence(CharSequence text, int index, BreakIterator breaker) {
    return preceding(text, index, breaker);
  }

  private static int following(CharSequence text, int index, BreakIterator breaker) {
    if (text == null || index >= text.length()) {
      return BreakIterator.DONE;
    }
    breaker.setText(new CharSequenceIterator(text));
    return breaker.following(Math.max(index, 0));
  }

  private static int preceding(CharSequence text, int index, BreakIterator breaker) {
    if (text == null || index <= 0) {
      return BreakIterator.DONE;
    }
    breaker.setText(new CharSequenceIterator(text));
    return breaker.preceding(Math.min(index, text.length()));
  }

  /**
   * A CharacterIterator over a CharSequence, so break iterators work on any text.
   */
  public static class CharSequenceIterator implements CharacterIterator {

    private final CharSequence text;
    private int index;

    public CharSequenceIterator(CharSequence text) {
      this.text = text;
    }

    public char first() {
      index = 0;
      return current();
    }

    public char last() {
      index = Math.max(0, text.length() - 1);
      return current();
    }

    public char current() {
      return index >= 0 && index < text.length() ? text.charAt(index) : DONE;
    }

    public char next() {
      if (index < text.length()) {
        index++;
      }
      return current();
    }

    public char previous() {
      if (index <= 0) {
        return DONE;
      }
      index--;
      return current();
    }

    public char setIndex(int position) {
      if (position < 0 || position > text.length()) {
        throw new IllegalArgumentException("Invalid index " + position);
      }
      index = position;
      return current();
    }

    public int getBeginIndex() {
      return 0;
    }

    public int getEndIndex() {
      return text.length();
    }

    public int getIndex() {
      return index;
    }

    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError(e);
      }
    }
  }
}
