/*
 * Told about the boxes that a layout added, changed and removed: modificationStart comes before
 * the boxes of one layout, modificationEnd after them.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxViewNode;

public interface BoxModifiedListener {

  void modificationStart();

  void boxAdded(BoxViewNode node);

  void boxChanged(BoxViewNode node);

  void boxRemoved(BoxViewNode node);

  void modificationEnd();
}
