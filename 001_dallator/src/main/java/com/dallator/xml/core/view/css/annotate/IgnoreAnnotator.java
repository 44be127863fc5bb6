/*
 * The annotator of words the user chose to ignore in spell checking: they stay as they are, which
 * permitAnnotation tells by never allowing the attribute.
 */
package com.dallator.xml.core.view.css.annotate;

import com.dallator.xml.core.view.css.TextRenderer;

import java.text.AttributedCharacterIterator;

public class IgnoreAnnotator extends AbstractAnnotator {

  protected AttributedCharacterIterator.Attribute getAnnotationAttribute() {
    return TextRenderer.wiggleUnderlineKey;
  }

  protected Object getAnnotationValue() {
    return null;
  }

  protected boolean permitAnnotation() {
    return false;
  }
}
