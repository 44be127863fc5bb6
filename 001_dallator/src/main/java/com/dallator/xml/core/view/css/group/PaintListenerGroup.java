/*
 * The boxes that the paint listeners needing a box group mark with a state, that is the boxes
 * those listeners paint over.
 */
package com.dallator.xml.core.view.css.group;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PaintListener;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;
import java.util.List;

public class PaintListenerGroup extends BoxGroupFilter {

  public static final Object KEY = PaintListenerGroup.class;

  private final List listeners = new ArrayList();

  public PaintListenerGroup(final ViewRoot root) {
    super(root);
  }

  public void addPaintListener(final PaintListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removePaintListener(final PaintListener listener) {
    listeners.remove(listener);
  }

  public boolean accepts(final BoxView box) {
    for (int i = 0; i < listeners.size(); i++) {
      if (box.styleRangeSelectedState(((PaintListener) listeners.get(i)).getKey()) != 0) {
        return true;
      }
    }
    return false;
  }
}
