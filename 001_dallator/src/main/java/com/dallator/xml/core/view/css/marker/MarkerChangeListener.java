/*
 * Told when the markers of a text node were added, changed or removed.
 */
package com.dallator.xml.core.view.css.marker;

import java.util.EventListener;

public interface MarkerChangeListener extends EventListener {

  void handleMarkerChange(MarkerChangeEvent event);
}
