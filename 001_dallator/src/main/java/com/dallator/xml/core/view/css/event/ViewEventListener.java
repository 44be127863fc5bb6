/*
 * Told about boxes of one kind of view event: a box added, changed, moved or removed.
 */
package com.dallator.xml.core.view.css.event;

import com.dallator.xml.core.view.css.BoxView;

public interface ViewEventListener {

  int BOX_ADDED = 0;
  int BOX_CHANGED = 1;
  int BOX_MOVED = 2;
  int BOX_REMOVED = 3;

  void viewEvent(int type, BoxView box);
}
