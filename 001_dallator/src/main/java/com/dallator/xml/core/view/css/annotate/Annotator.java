/*
 * Adds the attributes of a highlight, such as the colors of the selection or the underline of an
 * insertion, to styled text: to all of it or to the characters from begin to end.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedString;

public interface Annotator {

  void annotate(AttributedString text);

  void annotate(AttributedString text, int begin, int end);
}
