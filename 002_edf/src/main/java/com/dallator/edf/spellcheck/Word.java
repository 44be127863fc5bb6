/*
 * Finds the word that contains a given boundary point of a view character sequence and records
 * where that word lies. init maps the point to a character index, asks the sequence's tools for
 * the word span at that index, and turns the span into a start point, an end point and the point
 * after the word. analyze then copies the word text, and finalizeAnalysis sets the analyzed flag.
 * Before init, or when init finds no span, the derived points and text stay null and getStartIndex
 * and getEndIndex return -1.
 */
package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

class Word {

  protected BoundaryPoint originalPosition;
  protected int originalIndex = -1;
  protected ViewCharSequence viewCharSequence;

  protected BoundaryPoint startPoint = null;
  protected BoundaryPoint nextStartPoint = null;
  protected BoundaryPoint endPoint = null;
  protected Span span = null;

  protected String wordString = null;

  protected boolean analyzed = false;

  public Word(BoundaryPoint position, ViewCharSequence charSequence) {
    originalPosition = position;
    viewCharSequence = charSequence;
  }

  public void init() {
    if ((originalPosition != null) && (viewCharSequence != null)) {
      // A negative index, or one at or past the sequence length, fails the range check below and
      // leaves every derived field null.
      originalIndex = viewCharSequence.getFirstIndexForBoundaryPoint(originalPosition);
      if ((originalIndex >= 0) && (originalIndex < viewCharSequence.length())) {
        // The cast requires the sequence to be an AbstractViewCharSequence; any other
        // implementation throws ClassCastException here.
        span = ((AbstractViewCharSequence)viewCharSequence).getTools().getWordSpanAt(originalIndex);
        if ((span != null) && (span.index >= 0) && (span.index < viewCharSequence.length())) {
          startPoint = viewCharSequence.getBoundaryPointBefore(span.index);
          // Both points are taken at span.getEnd() through getNextCheckPoint: nextStartPoint is
          // the boundary after that index and endPoint the boundary before it.
          nextStartPoint = getNextCheckPoint(span, false);
          endPoint = getNextCheckPoint(span, true);
        }
      }
    }
    // Analysis is skipped when either point is missing, so wordString stays null and isAnalyzed
    // stays false.
    if ((startPoint != null) && (nextStartPoint != null)) {
      analyze();
      finalizeAnalysis();
    }
  }

  protected void analyze() {
    wordString = viewCharSequence.subSequence(span.index, span.getEnd()).toString();
  }

  protected void finalizeAnalysis() {
    // The span.count > 0 test keeps an empty span from being reported as an analyzed word even
    // when its text and points exist.
    if ((startPoint != null) && (nextStartPoint != null) && (wordString != null) && (span.count > 0)) {
      analyzed = true;
    }
  }

  protected BoundaryPoint getNextCheckPoint(Span span, boolean before) {
    BoundaryPoint point;
    // Example: for a span whose getEnd() is 7, before=true gives the boundary point before index 7
    // and before=false the one after it.
    if (before) {
      point = viewCharSequence.getBoundaryPointBefore(span.getEnd());
    } else {
      point = viewCharSequence.getBoundaryPointAfter(span.getEnd());
    }
    return point;
  }


  public BoundaryPoint getOriginalPoint() {
    return originalPosition;
  }

  public int getOriginalIndex() {
    return originalIndex;
  }

  public BoundaryPoint getStartPoint() {
    return startPoint;
  }

  public BoundaryPoint getNextStartPoint() {
    return nextStartPoint;
  }

  public BoundaryPoint getEndPoint() {
    return endPoint;
  }

  public int getStartIndex() {
    return (span == null) ? (-1) : span.index;
  }

  public int getEndIndex() {
    return (span == null) ? (-1) : span.getEnd();
  }

  public Span getSpan() {
    return span;
  }

  public String getWordString() {
    return wordString;
  }


  public String getWordStringExtended(char[] stoppers) {
    String text = null;
    // Expects init to have found a span, since span.index is read once an end is found; the
    // stopper characters reach the tools as one string, and an end of -1 makes the method return
    // null.
    int end = ((AbstractViewCharSequence)viewCharSequence).getTools().getExtendedWordSpanEnd(span, new String(stoppers));
    if (end != (-1)) {
      text = viewCharSequence.subSequence(span.index, end).toString();
    }
    return text;
  }

  public boolean isAnalyzed() {
    return analyzed;
  }

  public String toString() {
    // Identifies the instance by its hash code and shows the analyzed text, which is null before
    // analysis.
    StringBuffer b = new StringBuffer();
    b.append("Word [");
    b.append(hashCode());
    b.append("] ");
    b.append(" String [");
    b.append(wordString);
    b.append("]");
    return b.toString();
  }

}
