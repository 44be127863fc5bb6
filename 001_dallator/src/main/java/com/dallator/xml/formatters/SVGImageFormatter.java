/*
 * Behaves exactly like SVGFormatter, and each box gets a new SVGReplacedElement.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;

/**
 * @see ReplacedElement
 */
public class SVGImageFormatter extends SVGFormatter {

  /**
   * C-tor
   */
  public SVGImageFormatter(BoxView boxView) {
    super(boxView);
  }
}
