package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.util.text.Span;

/**
 * Corrects two capital letters at the start of a word that is otherwise written in small
 * letters, as when the shift key is released too late: "COrrect" becomes "Correct". Words with
 * more capitals, such as "USA" or "IDs", stay as they are. A word typed with caps lock on and the
 * shift key held for its first letter (a small first letter, the rest capitals) gets the case of
 * all its letters swapped: "tHIS" becomes "This".
 */
public class WordStartCapsLockCorrector extends WordFinishedTriggerListener {

  public WordStartCapsLockCorrector(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public boolean isConsuming() {
    return false;
  }

  public void handleEvent(WordFinishedEvent event) {
    String word = getWord(event);
    if (needsCorrection(word)) {
      Span span = event.getSpan();
      replaceText(event, span.index + 1, 1, String.valueOf(Character.toLowerCase(word.charAt(1))));
    }
    else if (word != null && word.matches("\\p{Ll}\\p{Lu}{2,}")) {
      replaceText(event, event.getSpan().index, word.length(),
          Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase());
    }
  }

  /**
   * Returns true for a word of at least four letters whose first two letters are capitals and
   * whose other letters are all small.
   */
  static boolean needsCorrection(String word) {
    if (word == null || word.length() < 4) {
      return false;
    }
    if (!Character.isUpperCase(word.charAt(0)) || !Character.isUpperCase(word.charAt(1))) {
      return false;
    }
    boolean hasLowerCase = false;
    for (int i = 2; i < word.length(); i++) {
      char c = word.charAt(i);
      if (!Character.isLetter(c) || Character.isUpperCase(c)) {
        return false;
      }
      hasLowerCase = true;
    }
    return hasLowerCase;
  }
}
