/*
 * Formatter for a right bracket: createReplacedElement returns a new RightBracketReplacedElement
 * on each call, and every other part of the box formatting is inherited from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.RightBracketReplacedElement;

/**
 * @see ReplacedElement
 */
public class RightBracketFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public RightBracketFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new RightBracketReplacedElement();
  }

}
