/*
 * Describes a finished word: the boundary point where it starts, the word's span, and a second
 * span that also takes in the characters that ended the word. The trigger stores the caret dot and
 * selection through package-private setters before listeners receive the event. toString prints
 * the consumed state, the start's container and offset, and the index and count of both spans.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;

public class WordFinishedEvent extends TriggerEvent {
  
  private Span span = null;
  /**
   * For typed text, WordFinishedTrigger makes this run from the word start to the caret. For
   * example, with word "teh" at index 2 and the caret at 6 after a typed space, it is index 2,
   * count 4. For the return key or a table cell, it is the same object as span.
   */
  private Span spanWithTriggerSign;
  private BoundaryPoint start;
  private BoundaryPoint initialCaretDot;
  private BoundaryContainer[] initialSelection;
  
  
  public WordFinishedEvent(XMLEditorKit editorKit, BoundaryPoint start, Span w, Span s) {
    super(editorKit);
    this.start = start;
    span = w;
    spanWithTriggerSign = s;
  }
  
  /**
   * @param newInitialCaretDot The initialCaretDot to set.
   */
  void setInitialCaretDot(BoundaryPoint newInitialCaretDot) {
    initialCaretDot = newInitialCaretDot;
  }
  
  /**
   * @param newInitialSelection The initialSelection to set.
   */
  void setInitialSelection(BoundaryContainer[] newInitialSelection) {
    initialSelection = newInitialSelection;
  }
  
  /**
   * @return Returns the initialCaretDot.
   */
  public BoundaryPoint getInitialCaretDot() {
    return initialCaretDot;
  }
  
  /**
   * @return Returns the initialSelection.
   */
  public BoundaryContainer[] getInitialSelection() {
    return initialSelection;
  }

  public Span getSpan() {
    return span;
  }
  
  /**
   * @return The span that has actually triggered the event, i.e. whose characters are the characters that ended a word (triggerSign)
   */
  public Span getSpanWithTriggerSign() {
    return spanWithTriggerSign;
  }
  
  public BoundaryPoint getStart() {
    return start;
  }
  
  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Reads start and both spans with no null checks, so all three must be set before toString is
    // called.
    StringBuffer result = new StringBuffer();
    result.append(SystemToolkit.getSimpleClassName(getClass()));
    result.append("@");
    result.append(hashCode());
    if(isConsumed()) {
      result.append(" [consumed]");
    } else {
      result.append("[unconsumed]");
    }
    result.append(" : ");
    result.append("word range [container=");
    result.append(start.getContainer());
    result.append(", offset=");
    result.append(start.getOffset());
    result.append("], ");
    Span wordSpan = getSpan();
    result.append("word span [index=");
    result.append(wordSpan.index);
    result.append(", count=");
    result.append(wordSpan.count);
    result.append("], ");
    Span wordTriggerSignSpan = getSpanWithTriggerSign();
    result.append("word with trigger characters span [index=");
    result.append(wordTriggerSignSpan.index);
    result.append(", count=");
    result.append(wordTriggerSignSpan.count);
    result.append("]");
    return result.toString();
  }
 
}
