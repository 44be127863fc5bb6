/*
 * A set of boxes of one view root, kept in the order they were added.
 */
package com.dallator.xml.core.view.css.group;

import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;

public class BoxGroup {

  private final ArrayList boxes = new ArrayList();

  public ArrayList getBoxes() {
    return boxes;
  }

  public boolean isEmpty() {
    return boxes.isEmpty();
  }

  public void add(final BoxView box) {
    if (!boxes.contains(box)) {
      boxes.add(box);
    }
  }

  public void remove(final BoxView box) {
    boxes.remove(box);
  }
}
