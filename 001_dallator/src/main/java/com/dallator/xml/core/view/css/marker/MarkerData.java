/*
 * A marked part of the text of a text node: where it starts and how long it is.
 */
package com.dallator.xml.core.view.css.marker;

public interface MarkerData {

  int getStartOffset();

  int getLength();
}
