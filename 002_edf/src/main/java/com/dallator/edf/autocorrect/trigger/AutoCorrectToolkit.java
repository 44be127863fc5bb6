/*
 * Finds the word just before the caret in the editor's view character sequence and returns it as a
 * span, as its text, or as the boundary point where it starts. All lookups share one word
 * BreakIterator, made in the constructor.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.StringToolkit;
import com.dallator.util.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.text.BreakIterator;

class AutoCorrectToolkit {
  
  private XMLEditorKit editorKit;
  private BreakIterator wordBreaker;
  
  public AutoCorrectToolkit(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
    wordBreaker = BreakIteratorFactory.getWordInstance();
  }
  
  Span getCurrentWordSpan() {
    Span result = null;
    ViewCharSequence vcs = getViewCharSequence();
    BoundaryPoint dot = editorKit.getComponent().getCaret().getDot();
    // Starts from the character before the caret: a caret at sequence index 10 gives idx 9.
    int idx = vcs.getFirstIndexForBoundaryPoint(dot) - 1;
    // Steps back to the previous word from that index, then takes the span of the word found
    // there. A null result is passed on, so both callers below also return null.
    int previousWordIdx = StringToolkit.getPreviousWord(vcs, idx, wordBreaker);
    result = StringToolkit.getCurrentWord(vcs, previousWordIdx, wordBreaker);
    return result;
  }
  
  String getCurrentWordText() {
    Span current = getCurrentWordSpan();
    String result = null;
    if(current != null) {
      // Cuts from the whole sequence, from the span's index up to its getEnd.
      result = getViewCharSequence().subSequence(current.index, current.getEnd()).toString();
    }
    return result;
  }
  
  BoundaryPoint getCurrentWordBoundaryPoint() {
    Span current = getCurrentWordSpan();
    BoundaryPoint result = null;
    if(current != null) {
      result = getViewCharSequence().getBoundaryPointBefore(current.index);
    }
    return result;
  }

  private ViewCharSequence getViewCharSequence() {
    return editorKit.getComponent().getViewCharSequence();
  }
  
}
