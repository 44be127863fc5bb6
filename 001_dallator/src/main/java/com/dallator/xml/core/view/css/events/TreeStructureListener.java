/*
 * Told at once when a box is linked into or unlinked from the view tree.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxView;

public interface TreeStructureListener {

  void boxAdded(BoxView box);

  void boxRemoved(BoxView box);
}
