/*
 * Marks misspelled words with the wiggly red underline of the text renderer.
 */
package com.dallator.xml.core.view.css.annotate;

import com.dallator.xml.core.view.css.TextRenderer;

import java.awt.Color;
import java.text.AttributedCharacterIterator;

public class MissSpelledAnnotator extends AbstractAnnotator {

  protected AttributedCharacterIterator.Attribute getAnnotationAttribute() {
    return TextRenderer.wiggleUnderlineKey;
  }

  protected Object getAnnotationValue() {
    return Color.red;
  }
}
