/*
 * Keeps the box groups of a view root and tells the box listeners about boxes entering and
 * leaving the tree. The filters are offered each box when it is added or styled again; the boxes
 * styled during a layout are kept until the layout is over and clear is called.
 */
package com.dallator.xml.core.view.css.group;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxlist.BoxListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxListManager {

  private final ViewRoot root;
  private final Map groups = new HashMap();
  private final List filters = new ArrayList();
  private final List listeners = new ArrayList();

  /**
   * The boxes styled since the last clear.
   */
  private final List updatedBoxes = new ArrayList();

  public BoxListManager(final ViewRoot root) {
    this.root = root;
  }

  final void addFilter(final BoxGroupFilter filter) {
    filters.add(filter);
  }

  /**
   * The group under the key; the paint listener group is made on first use, any other key gets a
   * plain group.
   */
  public BoxGroup getBoxGroup(final Object key) {
    BoxGroup group = (BoxGroup) groups.get(key);
    if (group == null) {
      group = key == PaintListenerGroup.KEY ? new PaintListenerGroup(root) : new BoxGroup();
      groups.put(key, group);
    }
    return group;
  }

  public void addBoxListener(final BoxListener listener) {
    listeners.add(listener);
  }

  public void removeBoxListener(final BoxListener listener) {
    listeners.remove(listener);
  }

  public void boxAdded(final BoxView box) {
    for (int i = 0; i < filters.size(); i++) {
      ((BoxGroupFilter) filters.get(i)).update(box);
    }
    for (int i = 0; i < listeners.size(); i++) {
      final BoxListener listener = (BoxListener) listeners.get(i);
      if (listener.accepts(box)) {
        listener.boxAdded(box);
      }
    }
  }

  public void boxStyleUpdated(final BoxView box) {
    updatedBoxes.add(box);
    for (int i = 0; i < filters.size(); i++) {
      ((BoxGroupFilter) filters.get(i)).update(box);
    }
  }

  public void removeBox(final BoxView box) {
    updatedBoxes.remove(box);
    for (int i = 0; i < filters.size(); i++) {
      ((BoxGroupFilter) filters.get(i)).remove(box);
    }
    for (int i = 0; i < listeners.size(); i++) {
      final BoxListener listener = (BoxListener) listeners.get(i);
      if (listener.accepts(box)) {
        listener.boxRemoved(box);
      }
    }
  }

  public void clear() {
    updatedBoxes.clear();
  }

  public boolean isEmpty() {
    return updatedBoxes.isEmpty();
  }
}
