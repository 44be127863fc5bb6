package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.block.Block;
import com.dallator.util.text.Span;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

/**
 * Capitalizes a word written in small letters at the start of a sentence: the first word of a
 * paragraph, or a word after ".", "!" or "?" and blanks.
 */
public class SentenceStartWordUppercaseCorrector extends WordFinishedTriggerListener {

  private static final String SENTENCE_END_CHARACTERS = ".!?";

  public SentenceStartWordUppercaseCorrector(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public boolean isConsuming() {
    return false;
  }

  public void handleEvent(WordFinishedEvent event) {
    String word = getWord(event);
    if (word == null || !Character.isLowerCase(word.charAt(0))) {
      return;
    }
    Span span = event.getSpan();
    if (isSentenceStart(event, span.index)) {
      replaceText(event, span.index, 1, String.valueOf(Character.toUpperCase(word.charAt(0))));
    }
  }

  /**
   * Returns true if the word at the given view index starts a sentence within its block.
   */
  private boolean isSentenceStart(WordFinishedEvent event, int wordIndex) {
    ViewCharSequence view = getViewCharSequence();
    // The block is found from the word's place in the view: a listener before this one may have
    // replaced the word, and the event's start point then lies in the removed text.
    Block block = new Block(view.getBoundaryPointBefore(wordIndex), getEditorKit());
    int blockStart = view.getFirstIndexForBoundaryPoint(block.getStartBoundaryPoint());
    return isSentenceStart(view, blockStart, wordIndex);
  }

  /**
   * Returns true if only blanks lie between the block start and the word, or the last non-blank
   * character before the word ends a sentence.
   */
  static boolean isSentenceStart(CharSequence text, int blockStart, int wordIndex) {
    int i = wordIndex - 1;
    while (i >= blockStart && i >= 0 && Character.isWhitespace(text.charAt(i))) {
      i--;
    }
    if (i < blockStart || i < 0) {
      return true;
    }
    // A blank must separate the word from the end of the sentence, so "e.g.x" is left alone.
    return i < wordIndex - 1 && SENTENCE_END_CHARACTERS.indexOf(text.charAt(i)) >= 0;
  }
}
