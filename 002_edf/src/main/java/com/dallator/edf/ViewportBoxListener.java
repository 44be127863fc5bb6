/*
 * Callbacks for box views entering, changing in or leaving the visible viewport.
 */
package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxViewNode;

public interface ViewportBoxListener {
  void boxAdded(BoxViewNode boxViewNode);
  void boxChanged(BoxViewNode boxViewNode);
  void boxRemoved(BoxViewNode boxViewNode);
}
