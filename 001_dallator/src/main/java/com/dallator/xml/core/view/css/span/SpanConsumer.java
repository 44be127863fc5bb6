/*
 * Receives the parts of a text that a range covers, as character spans of the styled text.
 */
package com.dallator.xml.core.view.css.span;

import java.text.AttributedString;

public interface SpanConsumer {

  /**
   * The characters from start to end of the text are covered.
   */
  void addSpan(AttributedString text, int start, int end);

  /**
   * The whole text is covered.
   */
  void addAll(AttributedString text);
}
