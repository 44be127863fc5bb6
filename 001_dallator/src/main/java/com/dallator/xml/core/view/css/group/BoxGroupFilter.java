/*
 * A box group that holds the boxes of its view root that it accepts. It registers with the box
 * list manager of the root, which offers it every box that enters the tree or is styled again.
 */
package com.dallator.xml.core.view.css.group;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public abstract class BoxGroupFilter extends BoxGroup {

  protected BoxGroupFilter(final ViewRoot root) {
    root.getBoxListManager().addFilter(this);
  }

  public abstract boolean accepts(BoxView box);

  /**
   * Takes the box in or out by the filter's test.
   */
  final void update(final BoxView box) {
    if (accepts(box)) {
      add(box);
    } else {
      remove(box);
    }
  }
}
