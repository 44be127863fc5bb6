package com.dallator.edf.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Stepping a length up or down, as the font size and indent actions do.
 */
class FloatStyleIteratorTest {

  @Test
  void exLengthsStepByTheRelativeDelta() {
    assertEquals("1.6ex", new FloatStyleIterator(FloatStyleIterator.INCREASE).step("1.5ex"));
    assertEquals("0.4ex", new FloatStyleIterator(FloatStyleIterator.DECREASE).step("0.5ex"));
  }
}
