/*
 * The marker handler of misspelled words, which the view underlines with a wiggly line.
 */
package com.dallator.xml.core.view.css.marker;

public interface MisspelledMarkerHandler extends MarkerHandler {
}
