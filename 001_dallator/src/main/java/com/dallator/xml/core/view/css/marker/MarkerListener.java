/*
 * Keeps the marker handlers of a view root, listens to their marker changes to paint the text
 * nodes concerned again, and gives the text boxes the markers of their nodes with the annotators
 * that show them.
 */
package com.dallator.xml.core.view.css.marker;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.List;


public class MarkerListener implements MarkerChangeListener {

  private final ViewRoot viewRoot;
  private final List handlers = new ArrayList();

  public MarkerListener(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public void addHandler(final MarkerHandler handler) {
    if (handler != null && !handlers.contains(handler)) {
      handlers.add(handler);
      handler.addMarkerChangeListener(this);
      viewRoot.repaint();
    }
  }

  public void removeHandler(final MarkerHandler handler) {
    if (handler != null && handlers.remove(handler)) {
      handler.removeMarkerChangeListener(this);
      viewRoot.repaint();
    }
  }

  public void release() {
    for (int i = 0; i < handlers.size(); i++) {
      ((MarkerHandler) handlers.get(i)).removeMarkerChangeListener(this);
    }
    handlers.clear();
  }

  /**
   * Paints the boxes of the text node again.
   */
  public void handleMarkerChange(final MarkerChangeEvent event) {
    final List boxes = viewRoot.findBoxViewNodes(event.getTextNode());
    if (boxes != null) {
      for (int i = 0; i < boxes.size(); i++) {
        ((BoxView) boxes.get(i)).repaint();
      }
    }
  }

  /**
   * The handlers that have markers.
   */
  public List getHandlers() {
    final List result = new ArrayList();
    for (int i = 0; i < handlers.size(); i++) {
      final MarkerHandler handler = (MarkerHandler) handlers.get(i);
      if (handler.hasMarkerData() && handler.getAnnotator() != null) {
        result.add(handler);
      }
    }
    return result;
  }
}
