/*
 * Passes the linking and unlinking of boxes in the view tree to the tree structure listeners.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each link and unlink call at once to every listener, in the order they were added.
 */
public class TreeStructureManager {

  private final List listeners = new ArrayList();

  public void addTreeStructureListener(final TreeStructureListener listener) {
    // Neither null nor duplicates are checked, so a listener added twice is called twice for each
    // box.
    listeners.add(listener);
  }

  public void removeTreeStructureListener(final TreeStructureListener listener) {
    listeners.remove(listener);
  }

  public void boxAdded(final BoxView box) {
    for (int i = 0; i < listeners.size(); i++) {
      ((TreeStructureListener) listeners.get(i)).boxAdded(box);
    }
  }

  public void boxRemoved(final BoxView box) {
    for (int i = 0; i < listeners.size(); i++) {
      ((TreeStructureListener) listeners.get(i)).boxRemoved(box);
    }
  }
}
