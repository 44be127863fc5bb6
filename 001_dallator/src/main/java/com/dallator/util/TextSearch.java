package com.dallator.util;

import com.dallator.util.text.TextSpan;

import java.text.BreakIterator;

/**
 * Static text tests and searches over strings and any CharSequence: emptiness, name matching,
 * forward and backward search with or without case, and the separator characters of typed text.
 */
public class TextSearch {

  /** The word separator typed with the space bar. */
  public static final String SEPARATOR = " ";

  /** The no-break space, the other word separator. */
  public static final String ALTERNATE_SEPARATOR = "\u00a0";

  /** The characters that separate words in typed text. */
  public static final String SEPARATOR_CHARS = SEPARATOR + ALTERNATE_SEPARATOR;

  /** XML whitespace, as delimiters for a StringTokenizer. */
  public static final String WHITESPACE = " \t\n\r\f";

  /** The text of new, otherwise empty table cells and captions: one no-break space. */
  public static final String DEFAULT = "\u00a0";

  /** An empty string array. */
  public static final String[] EMPTY_STRINGS = new String[0];

  /** prepareText mode flag: line ends (CR LF, CR) become LF. */
  public static final int NORMALIZE_LINE_ENDS = 1;

  /** The prepareText mode for source text shown in a text area. */
  public static final int DEFAULT_MODE = NORMALIZE_LINE_ENDS;

  private TextSearch() {
  }

  // Emptiness.

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }

  public static boolean isNonEmpty(String s) {
    return isNotEmpty(s);
  }

  /**
   * Returns true if the string holds a character that is not whitespace.
   */
  public static boolean hasText(String s) {
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        if (!Character.isWhitespace(s.charAt(i))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the text can be inserted as typed content: it is not empty and holds no
   * control character other than tab.
   */
  public static boolean isInsertable(String text) {
    if (isEmpty(text)) {
      return false;
    }
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (Character.isISOControl(ch) && ch != '\t') {
        return false;
      }
    }
    return true;
  }

  // Comparing.

  /**
   * Compares two names; null matches only null.
   */
  public static boolean matches(String a, String b, boolean caseSensitive) {
    if (a == null || b == null) {
      return a == b;
    }
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  /**
   * Compares two texts, ignoring case if ignoreCase is set; null matches only null.
   */
  public static boolean matchesText(String a, String b, boolean ignoreCase) {
    return matches(a, b, !ignoreCase);
  }

  /**
   * Compares two texts, ignoring case if ignoreCase is set; null matches only null.
   */
  public static boolean equalsText(String a, String b, boolean ignoreCase) {
    return matches(a, b, !ignoreCase);
  }

  /**
   * Returns true if the array holds a name matching the given one.
   */
  public static boolean contains(String[] names, String name, boolean caseSensitive) {
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (matches(names[i], name, caseSensitive)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the text holds any of the characters.
   */
  public static boolean containsAny(String text, String chars) {
    if (text != null && chars != null) {
      for (int i = 0; i < text.length(); i++) {
        if (chars.indexOf(text.charAt(i)) >= 0) {
          return true;
        }
      }
    }
    return false;
  }

  // Searching.

  private static boolean regionMatches(CharSequence text, int at, String pattern, boolean caseSensitive) {
    for (int i = 0; i < pattern.length(); i++) {
      char a = text.charAt(at + i);
      char b = pattern.charAt(i);
      if (a != b && (caseSensitive || Character.toUpperCase(a) != Character.toUpperCase(b)
          && Character.toLowerCase(a) != Character.toLowerCase(b))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the index of the first occurrence of the pattern at or after fromIndex, or -1.
   */
  public static int indexOf(CharSequence text, int fromIndex, String pattern, boolean caseSensitive) {
    if (text == null || pattern == null) {
      return -1;
    }
    int last = text.length() - pattern.length();
    for (int i = Math.max(fromIndex, 0); i <= last; i++) {
      if (regionMatches(text, i, pattern, caseSensitive)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the first occurrence of the character at or after fromIndex, or -1.
   */
  public static int indexOf(CharSequence text, int fromIndex, char ch, boolean caseSensitive) {
    return indexOf(text, fromIndex, String.valueOf(ch), caseSensitive);
  }

  /**
   * Returns the index of the last occurrence of the pattern starting at or before fromIndex, or
   * -1.
   */
  public static int lastIndexOf(CharSequence text, int fromIndex, String pattern, boolean caseSensitive) {
    if (text == null || pattern == null) {
      return -1;
    }
    for (int i = Math.min(fromIndex, text.length() - pattern.length()); i >= 0; i--) {
      if (regionMatches(text, i, pattern, caseSensitive)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the word at the index (see StringToolkit.getCurrentWord) as a TextSpan, or null.
   */
  public static TextSpan findWord(CharSequence text, int index, BreakIterator breaker) {
    com.dallator.util.text.Span span = StringToolkit.getCurrentWord(text, index, breaker);
    return span != null ? new TextSpan(span.index, span.count) : null;
  }

  /**
   * Prepares text for display in a text component, as the mode flags say.
   */
  public static String prepareText(String text, int mode) {
    if (text == null) {
      return null;
    }
    if ((mode & NORMALIZE_LINE_ENDS) != 0) {
      text = StringToolkit.convertLF(text, "\n");
    }
    return text;
  }
}
