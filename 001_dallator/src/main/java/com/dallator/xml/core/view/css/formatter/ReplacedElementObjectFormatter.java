/*
 * A replaced-element formatter whose replaced element is an object of its own (see
 * ReplacedElementFormatter); DefaultBoxFormatter implements it.
 */
package com.dallator.xml.core.view.css.formatter;

public interface ReplacedElementObjectFormatter extends ReplacedElementFormatter {
}
