/*
 * An annotator that sets one attribute to one value, if permitAnnotation allows it.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public abstract class AbstractAnnotator implements Annotator {

  protected abstract AttributedCharacterIterator.Attribute getAnnotationAttribute();

  protected abstract Object getAnnotationValue();

  /**
   * Whether the attribute is set at all; by default it is.
   */
  protected boolean permitAnnotation() {
    return true;
  }

  public void annotate(final AttributedString text) {
    final int length = text.getIterator().getEndIndex();
    if (length > 0) {
      annotate(text, 0, length);
    }
  }

  public void annotate(final AttributedString text, final int begin, final int end) {
    final Object value = getAnnotationValue();
    if (begin < end && value != null && permitAnnotation()) {
      text.addAttribute(getAnnotationAttribute(), value, begin, end);
    }
  }
}
