/*
 * Formatter for barcode boxes: its createReplacedElement override returns a new
 * BarcodeReplacedElement on each call, and all other formatting comes unchanged from
 * DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.BarcodeReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class BarcodeFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public BarcodeFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new BarcodeReplacedElement();
  }

}
