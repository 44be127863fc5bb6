/*
 * Word positions in a view character sequence, found with a word break iterator: the word at an
 * index, the start of the next or previous word, and the same for DOM positions.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;

import java.text.BreakIterator;

public class ViewCharSequenceTools {

  private final AbstractViewCharSequence sequence;

  public ViewCharSequenceTools(final AbstractViewCharSequence sequence) {
    this.sequence = sequence;
  }

  private BreakIterator words() {
    final BreakIterator iterator = BreakIterator.getWordInstance();
    iterator.setText(sequence.toString());
    return iterator;
  }

  private static boolean isWordChar(final char ch) {
    return Character.isLetterOrDigit(ch) || ch == '\'' || ch == '\u2019' || ch == '-';
  }

  /**
   * The word around or at the index, or null when the index is not in a word.
   */
  public Span getWordSpanAt(final int index) {
    return getWordSpanAt(index, false);
  }

  /**
   * The word around the index; with before true the word that ends at the index counts too.
   */
  public Span getWordSpanAt(final int index, final boolean before) {
    final int length = sequence.length();
    int position = index;
    if (position >= length || position < 0 || !isWordChar(sequence.charAt(position))) {
      if (before && position > 0 && position <= length && isWordChar(sequence.charAt(position - 1))) {
        position--;
      } else {
        return null;
      }
    }
    int start = position;
    while (start > 0 && isWordChar(sequence.charAt(start - 1))) {
      start--;
    }
    int end = position;
    while (end < length && isWordChar(sequence.charAt(end))) {
      end++;
    }
    return new Span(start, end - start);
  }

  /**
   * The start of the word the index stands in, or the index when it stands in no word.
   */
  public int getWordStartIndex(final int index) {
    final Span span = getWordSpanAt(index, true);
    return span != null ? span.index : index;
  }

  /**
   * The start of the first word after the index, or the length of the sequence.
   */
  public int getNextWordStart(final int index) {
    final BreakIterator iterator = words();
    final String text = sequence.toString();
    int boundary = iterator.following(Math.max(0, Math.min(index, text.length())));
    while (boundary != BreakIterator.DONE && boundary < text.length() && !isWordChar(text.charAt(boundary))) {
      boundary = iterator.next();
    }
    return boundary == BreakIterator.DONE ? text.length() : boundary;
  }

  /**
   * The start of the word before the index, or 0.
   */
  public int getPrevWordStart(final int index) {
    final BreakIterator iterator = words();
    final String text = sequence.toString();
    if (index <= 0) {
      return 0;
    }
    int boundary = iterator.preceding(Math.min(index, text.length()));
    while (boundary != BreakIterator.DONE && boundary > 0 && !isWordChar(text.charAt(boundary))) {
      boundary = iterator.previous();
    }
    return boundary == BreakIterator.DONE ? 0 : boundary;
  }

  /**
   * The end of the word span, extended over following characters up to one of the stoppers.
   */
  public int getExtendedWordSpanEnd(final Span span, final String stoppers) {
    int end = span.getEnd();
    final int length = sequence.length();
    while (end < length) {
      final char ch = sequence.charAt(end);
      if (Character.isWhitespace(ch) || stoppers.indexOf(ch) >= 0 || ch == DefaultViewCharSequence.OBJECT) {
        break;
      }
      end++;
    }
    return end;
  }

  /**
   * The word at the DOM position, or an empty string.
   */
  public String getWordAt(final BoundaryPoint point) {
    final int index = sequence.getFirstIndexForBoundaryPoint(point);
    final Span span = index >= 0 ? getWordSpanAt(index, true) : null;
    return span != null ? sequence.substring(span.index, span.getEnd()) : "";
  }

  /**
   * The start index of the word at the DOM position, or -1 when the position is not in the text.
   */
  public int getWordStartIndex(final BoundaryPoint point) {
    final int index = sequence.getFirstIndexForBoundaryPoint(point);
    return index >= 0 ? getWordStartIndex(index) : -1;
  }

  /**
   * The DOM position of the start of the word the index stands in.
   */
  public BoundaryPoint getWordStart(final int index) {
    return sequence.getBoundaryPointBefore(getWordStartIndex(index));
  }

  /**
   * The DOM position of the start of the word at the position.
   */
  public BoundaryPoint getWordStartPoint(final BoundaryPoint point) {
    final int index = sequence.getFirstIndexForBoundaryPoint(point);
    return index >= 0 ? sequence.getBoundaryPointBefore(getWordStartIndex(index)) : point;
  }

  /**
   * The DOM position of the start of the next word after the position.
   */
  public BoundaryPoint getNextWordStartPoint(final BoundaryPoint point) {
    final int index = sequence.getFirstIndexForBoundaryPoint(point);
    return index >= 0 ? sequence.getBoundaryPointBefore(getNextWordStart(index)) : point;
  }
}
