/*
 * Formatter for <canvas> boxes: its createReplacedElement override returns a new
 * CanvasReplacedElement, which paints the canvas bitmap; the rest comes from DefaultBoxFormatter.
 */
package com.dallator.xml.formatters;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.DefaultBoxFormatter;
import com.dallator.xml.replacedElements.CanvasReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

public class CanvasFormatter extends DefaultBoxFormatter {

  public CanvasFormatter(BoxView boxView) {
    super(boxView);
  }

  protected ReplacedElement createReplacedElement() {
    return new CanvasReplacedElement();
  }

}
