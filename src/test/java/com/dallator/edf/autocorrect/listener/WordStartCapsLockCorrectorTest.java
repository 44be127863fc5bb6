package com.dallator.edf.autocorrect.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Which typed words get the second of two leading capitals lowered.
 */
class WordStartCapsLockCorrectorTest {

  @Test
  void anAbbreviationInThePluralStaysAsTyped() {
    assertFalse(WordStartCapsLockCorrector.needsCorrection("IDs"));
    assertTrue(WordStartCapsLockCorrector.needsCorrection("COrrect"));
  }
}
