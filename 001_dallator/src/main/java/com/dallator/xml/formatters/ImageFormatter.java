/*
 * Formatter for image boxes: its createReplacedElement override returns a new ImageReplacedElement
 * on each call, and all other behavior comes from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class ImageFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public ImageFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new ImageReplacedElement();
  }
}
