package com.dallator.edf.sourceview;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

/**
 * Splits the lines of a source text into tokens. A subclass implements
 * {@link #markTokensImpl(byte, Segment, int)}, which walks one line, reports each token with
 * {@link #addToken(int, byte)} and returns the state the next line starts in, so constructs such
 * as comments can span lines.
 */
public abstract class TokenMarker {

  /**
   * The tokens of the line being marked: pairs of length and token type.
   */
  private final List<int[]> tokens = new ArrayList<int[]>();

  protected TokenMarker() {
  }

  /**
   * Marks the tokens of one line.
   * @param token The state the line starts in (the state returned for the line before)
   * @param line The text of the line, without its line separator
   * @param lineIndex The index of the line in the document, starting at 0
   * @return The state the next line starts in
   */
  protected abstract byte markTokensImpl(byte token, Segment line, int lineIndex);

  /**
   * Adds a token to the line being marked. Tokens of zero length are dropped.
   * @param length The number of characters of the token
   * @param id The token type, an index into the syntax styles
   */
  protected void addToken(int length, byte id) {
    if (length > 0) {
      tokens.add(new int[] {length, id});
    }
  }

  /**
   * Marks the tokens of all lines of a text.
   * @param text The text
   * @return for each token the triple start offset, length and token type, in text order
   */
  public synchronized List<int[]> markText(String text) {
    List<int[]> result = new ArrayList<int[]>();
    char[] chars = text.toCharArray();
    byte state = 0;
    int lineStart = 0;
    int lineIndex = 0;
    while (lineStart <= chars.length) {
      int lineEnd = lineStart;
      while (lineEnd < chars.length && chars[lineEnd] != '\n') {
        lineEnd++;
      }
      tokens.clear();
      state = markTokensImpl(state, new Segment(chars, lineStart, lineEnd - lineStart), lineIndex);
      int offset = lineStart;
      for (int[] token : tokens) {
        result.add(new int[] {offset, token[0], token[1]});
        offset += token[0];
      }
      lineStart = lineEnd + 1;
      lineIndex++;
    }
    tokens.clear();
    return result;
  }
}
