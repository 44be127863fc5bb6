/*
 * Builds a one-paragraph document with XHTMLFixture and checks which unit
 * AccessibleText.getBeforeIndex returns, using indexes into the component's view character
 * sequence.
 */
package com.dallator.edf.accessibility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;

import javax.accessibility.AccessibleText;

import org.junit.jupiter.api.Test;

/**
 * The text that assistive technologies read from the component.
 */
class TextHelperTest {

  @Test
  void theUnitBeforeAnIndexIsTheOneRightBeforeIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello world</p>");
    AccessibleText text = f.component.getAccessibleContext().getAccessibleText();
    // w is where "world" starts; at w + 2 (the "r") the character before is "o", and the word
    // before w is the single space.
    int w = f.component.getViewCharSequence().toString().indexOf("world");
    assertEquals("o", text.getBeforeIndex(AccessibleText.CHARACTER, w + 2));
    assertEquals(" ", text.getBeforeIndex(AccessibleText.WORD, w));
  }
}
