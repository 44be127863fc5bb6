/*
 * Formatter for inline XHTML content: it hands itself to each new InnerXHTMLReplacedElement, so
 * the element can reach this formatter. It also reports through isClippingSkipped that clipping is
 * skipped.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class InnerXHTMLFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public InnerXHTMLFormatter(BoxView boxView) {
    super(boxView);
  }

  protected ReplacedElement createReplacedElement() {
    // The element gets a reference back to this formatter instead of being built standalone.
    return new InnerXHTMLReplacedElement(this);
  }

  protected boolean isClippingSkipped() {
    return true;
  }
}
