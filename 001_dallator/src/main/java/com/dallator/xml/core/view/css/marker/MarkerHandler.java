/*
 * Supplies the markers, such as misspelled words, that lie in text nodes, the annotator that
 * shows them, and tells listeners when markers change.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.annotate.Annotator;

import org.w3c.dom.Node;

public interface MarkerHandler {

  boolean hasMarkerData();

  /**
   * The markers in the text node, or null.
   */
  MarkerData[] getMarkerData(Node node);

  Annotator getAnnotator();

  void addMarkerChangeListener(MarkerChangeListener listener);

  void removeMarkerChangeListener(MarkerChangeListener listener);
}
