package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * Replaces a finished expression by the replacement the component's {@link AutoCorrectEngine}
 * has for it, for example "teh" by "the". The expression is the finished word; if the engine
 * has nothing for the word, the whole run of non-blank characters before the character that
 * finished it is tried, so that expressions such as "(c)" or "--&gt;" are found too.
 */
public class ExpressionCorrector extends WordFinishedTriggerListener {

  private final boolean consuming;

  /**
   * @param editorKit the editor kit
   * @param consuming true if a replacement consumes the event, so that the consuming listeners
   *                  after this one do not see the replaced word
   */
  public ExpressionCorrector(XMLEditorKit editorKit, boolean consuming) {
    super(editorKit);
    this.consuming = consuming;
  }

  public boolean isConsuming() {
    return consuming;
  }

  public void handleEvent(WordFinishedEvent event) {
    AutoCorrectEngine engine = getEditorKit().getComponent().getAutoCorrectEngine();
    Span span = event.getSpan();
    if (engine == null || span == null || span.count <= 0) {
      return;
    }
    String language = engine.getLanguage();
    String word = getWord(event);
    String replacement = engine.getAutoReplacementWord(word, language);
    int index = span.index;
    int count = span.count;
    if (replacement == null) {
      // Try the blank-delimited expression that ends just before the finishing character.
      ViewCharSequence view = getViewCharSequence();
      Span triggered = event.getSpanWithTriggerSign();
      int end = (triggered != null) ? triggered.getEnd() - 1 : span.getEnd();
      int start = end;
      while (start > 0 && !Character.isWhitespace(view.charAt(start - 1))) {
        start--;
      }
      if (start < end && (start != span.index || end != span.getEnd())) {
        String expression = view.subSequence(start, end).toString();
        replacement = engine.getAutoReplacementWord(expression, language);
        index = start;
        count = end - start;
      }
    }
    if (replacement != null) {
      replaceText(event, index, count, replacement);
      if (consuming) {
        event.setConsumed();
      }
    }
  }
}
