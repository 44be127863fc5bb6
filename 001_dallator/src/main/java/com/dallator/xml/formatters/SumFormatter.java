/*
 * Formatter for sum boxes: its createReplacedElement override returns a new SumReplacedElement on
 * each call, and everything else is inherited from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SumReplacedElement;

/**
 * @see ReplacedElement
 */
public class SumFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public SumFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new SumReplacedElement();
  }

}
