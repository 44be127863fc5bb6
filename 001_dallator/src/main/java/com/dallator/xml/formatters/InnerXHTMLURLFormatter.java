/*
 * Variant of InnerXHTMLFormatter that loads the XHTML from a URL. It creates an
 * InnerXHTMLURLReplacedElement bound to this formatter and keeps the parent's choice to skip
 * clipping.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class InnerXHTMLURLFormatter extends InnerXHTMLFormatter {

  /**
   * C-tor
   */
  public InnerXHTMLURLFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new InnerXHTMLURLReplacedElement(this);
  }

  /**
   * @return true
   */
  protected boolean isClippingSkipped() {
    return true;
  }
}
