/*
 * A change of the box tree: a box inserted (type 2) into or removed (type 3) from a parent, or
 * moved (type 4) from one place to another.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BoxView;

import java.util.EventObject;

/**
 * The box is kept as the EventObject source. The first constructor serves insertions and removals
 * and sets both indexes to -1. The second always makes a move with old and new places.
 */
public class StructureChangeEvent extends EventObject {

  public static final short INSERTED = 2;
  public static final short REMOVED = 3;
  public static final short MOVED = 4;

  private final short type;
  private final BoxView oldParent;
  private final int oldIndex;
  private final BoxView parent;
  private final int index;

  public StructureChangeEvent(final BoxView box, final short type, final BoxView parent) {
    super(box);
    this.type = type;
    this.parent = parent;
    this.index = -1;
    // For a removal, the parent is also recorded as oldParent. Removing a box from P gives P from
    // both getParent and getOldParent; an insertion has a null oldParent.
    this.oldParent = type == REMOVED ? parent : null;
    this.oldIndex = -1;
  }

  /**
   * A move records both places, for example from index 2 of one parent to index 0 of another.
   */
  public StructureChangeEvent(final BoxView box, final BoxView oldParent, final int oldIndex, final BoxView parent,
                              final int index) {
    super(box);
    this.type = MOVED;
    this.oldParent = oldParent;
    this.oldIndex = oldIndex;
    this.parent = parent;
    this.index = index;
  }

  public BoxView getBox() {
    return (BoxView) getSource();
  }

  public short getType() {
    return type;
  }

  public BoxView getParent() {
    return parent;
  }

  public int getIndex() {
    return index;
  }

  public BoxView getOldParent() {
    return oldParent;
  }

  public int getOldIndex() {
    return oldIndex;
  }
}
