/*
 * Formatter for embedded content: its createReplacedElement override returns a new
 * EmbedReplacedElement on each call, and everything else is inherited from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.EmbedReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

/**
 * @see ReplacedElement
 */
public class EmbedFormatter extends DefaultBoxFormatter {

  /**
   * C-tor
   */
  public EmbedFormatter(BoxView boxView) {
    super(boxView);
  }


  protected ReplacedElement createReplacedElement() {
    return new EmbedReplacedElement();
  }

}
