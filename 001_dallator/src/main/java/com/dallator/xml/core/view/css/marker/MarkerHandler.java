/*
 * Supplies the markers, such as misspelled words, that lie in a text node.
 */
package com.dallator.xml.core.view.css.marker;

import java.util.List;

import org.w3c.dom.Node;

public interface MarkerHandler {

  /**
   * The MarkerData of the markers in the text node, or null.
   */
  List getMarkers(Node textNode);
}
