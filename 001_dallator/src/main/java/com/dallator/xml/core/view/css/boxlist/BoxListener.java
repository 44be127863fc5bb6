/*
 * Told about the boxes it accepts when they enter or leave the view tree.
 */
package com.dallator.xml.core.view.css.boxlist;

import com.dallator.xml.core.view.css.BoxView;

public interface BoxListener {

  boolean accepts(BoxView box);

  void boxAdded(BoxView box);

  void boxRemoved(BoxView box);
}
