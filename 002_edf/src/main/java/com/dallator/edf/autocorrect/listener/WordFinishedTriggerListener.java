package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.autocorrect.trigger.AbstractTrigger;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * A listener of the editor kit's word finished trigger: it is told of each word that typing, the
 * Return key or moving to another table cell has just finished.
 */
public abstract class WordFinishedTriggerListener extends AbstractTriggerListener {

  public WordFinishedTriggerListener(XMLEditorKit editorKit) {
    super(editorKit);
  }

  /**
   * Handles a finished word.
   */
  public abstract void handleEvent(WordFinishedEvent event);

  public void handleEvent(TriggerEvent event) {
    if (event instanceof WordFinishedEvent) {
      handleEvent((WordFinishedEvent) event);
    }
  }

  protected AbstractTrigger getTrigger() {
    XMLEditorKit editorKit = getEditorKit();
    return (editorKit != null) ? editorKit.getWordFinishedTrigger() : null;
  }

  /**
   * Returns the component's view character sequence, whose indexes the event's spans use.
   */
  protected ViewCharSequence getViewCharSequence() {
    return getEditorKit().getComponent().getViewCharSequence();
  }

  /**
   * Returns the text of the finished word, or null if the event has no word.
   */
  protected String getWord(WordFinishedEvent event) {
    Span span = event.getSpan();
    if (span == null || span.count <= 0) {
      return null;
    }
    return getViewCharSequence().subSequence(span.index, span.getEnd()).toString();
  }

  /**
   * Replaces the text between the given view indexes as one undoable edit, tracked as a change
   * when changes are recorded, and puts the caret back behind the characters that finished the
   * word.
   * @param event the event of the finished word
   * @param index the view index of the first character to replace
   * @param count the number of characters to replace
   * @param text the new text
   */
  protected void replaceText(WordFinishedEvent event, int index, int count, String text) {
    XMLEditorKit editorKit = getEditorKit();
    ViewCharSequence view = getViewCharSequence();
    Span triggered = event.getSpanWithTriggerSign();
    int caretIndex = (triggered != null) ? triggered.getEnd() : index + count;

    Replacement replacement = new Replacement(editorKit);
    replacement.setRange(index, count);
    replacement.setNodeByString(text);
    replacement.setRecorderByChangeToolkit();
    replacement.perform();

    // The characters behind the replaced text move by the difference in length.
    int newCaretIndex = caretIndex + text.length() - count;
    view = getViewCharSequence();
    if (newCaretIndex >= 0 && newCaretIndex <= view.length()) {
      BoundaryPoint point = view.getBoundaryPointBefore(newCaretIndex);
      Caret caret = editorKit.getCaret();
      if (point != null && caret != null) {
        caret.move(point.getContainer(), point.getOffset());
      }
    }
  }
}
