/*
 * Formatter for a left bracket: createReplacedElement returns a new LeftBracketReplacedElement on
 * each call, and every other part of the box formatting is inherited from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.LeftBracketReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class LeftBracketFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public LeftBracketFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new LeftBracketReplacedElement();
  }

}
