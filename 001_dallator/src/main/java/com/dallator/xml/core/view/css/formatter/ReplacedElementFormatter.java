/*
 * A formatter whose box content is a replaced element (image, object, MathML, ...).
 * DefaultBoxFormatter is the implementation.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.replacedElements.ReplacedElement;

public interface ReplacedElementFormatter {

  ReplacedElement getReplacedElement();
}
