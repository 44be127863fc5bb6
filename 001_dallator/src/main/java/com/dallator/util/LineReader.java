package com.dallator.util;

/**
 * Reads a text line by line; line ends (LF, CR LF, CR) are not part of the lines. A text ending
 * with a line end has no empty last line.
 */
public class LineReader {

  private final String text;
  private int position;

  public LineReader(String text) {
    this.text = text != null ? text : "";
  }

  public boolean hasNext() {
    return position < text.length();
  }

  /**
   * Returns the next line, or null at the end of the text.
   */
  public String next() {
    if (!hasNext()) {
      return null;
    }
    int end = position;
    while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
      end++;
    }
    String line = text.substring(position, end);
    if (end < text.length() && text.charAt(end) == '\r' && end + 1 < text.length() && text.charAt(end + 1) == '\n') {
      end++;
    }
    position = end + 1;
    return line;
  }
}
