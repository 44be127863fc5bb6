/*
 * Formatter for SVG boxes: its createReplacedElement override returns a new SVGReplacedElement on
 * each call, and the rest comes from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;

public class SVGFormatter extends DefaultBoxFormatter {

  public SVGFormatter(BoxView boxView) {
    super(boxView);
  }

  protected ReplacedElement createReplacedElement() {
    return new SVGReplacedElement();
  }

}
