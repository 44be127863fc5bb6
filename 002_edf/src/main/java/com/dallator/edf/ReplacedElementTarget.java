package com.dallator.edf;

import com.dallator.xml.core.view.css.ComputedStyle;

/**
 * The overlay for a selected replaced element, on the element's box.
 */
public class ReplacedElementTarget extends ReplacedElementEditor {

  public ReplacedElementTarget(InputHandler inputHandler, ComputedStyle box) {
    super(box, inputHandler);
  }
}
