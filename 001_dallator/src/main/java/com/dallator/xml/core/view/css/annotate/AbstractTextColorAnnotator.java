/*
 * An annotator that paints text in a color of its own on a background of its own, as the
 * selection does; a null color leaves that attribute as it is.
 */
package com.dallator.xml.core.view.css.annotate;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

public abstract class AbstractTextColorAnnotator implements Annotator {

  protected abstract Color getTextColor();

  protected abstract Color getBackgroundColor();

  public void annotate(final AttributedString text) {
    final int length = text.getIterator().getEndIndex();
    if (length > 0) {
      annotate(text, 0, length);
    }
  }

  public void annotate(final AttributedString text, final int begin, final int end) {
    if (begin >= end) {
      return;
    }
    final Color foreground = getTextColor();
    if (foreground != null) {
      text.addAttribute(TextAttribute.FOREGROUND, foreground, begin, end);
    }
    final Color background = getBackgroundColor();
    if (background != null) {
      text.addAttribute(TextAttribute.BACKGROUND, background, begin, end);
    }
  }
}
