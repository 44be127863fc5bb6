package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * An element list derived from another one by an element list adjuster (for example the inline
 * nodes of the block fragments at the caret, or the caret widened to the word around it). It
 * follows the source list: whenever the source changes, or update is called, the adjuster is run
 * again and the listeners of this list are told. Without source, adjuster or adjusted result the
 * list is empty.
 */
public class AdjustedElementList extends AbstractElementList {

  private ElementList elementList;
  private ElementListAdjuster elementListAdjuster;
  private ElementList adjustedList;
  private final SourceListener sourceListener = new SourceListener();

  /**
   * Sets the source list.
   */
  public void setElementList(ElementList elementList) {
    if (elementList != this.elementList) {
      if (this.elementList != null) {
        this.elementList.removeListDataListener(sourceListener);
      }
      this.elementList = elementList;
      if (this.elementList != null) {
        this.elementList.addListDataListener(sourceListener);
      }
      update();
    }
  }

  public ElementList getElementList() {
    return elementList;
  }

  /**
   * Sets the adjuster that derives this list from the source list.
   */
  public void setElementListAdjuster(ElementListAdjuster elementListAdjuster) {
    if (elementListAdjuster != this.elementListAdjuster) {
      this.elementListAdjuster = elementListAdjuster;
      update();
    }
  }

  public ElementListAdjuster getElementListAdjuster() {
    return elementListAdjuster;
  }

  /**
   * Derives the elements anew from the source list and tells the listeners.
   */
  public void update() {
    int oldSize = getSize();
    adjustedList = (elementList != null && elementListAdjuster != null) ? elementListAdjuster.adjustList(elementList) : null;
    int newSize = getSize();
    if (oldSize > 0 || newSize > 0) {
      fireContentsChanged(this, 0, Math.max(oldSize, newSize) - 1);
    }
  }

  public int getSize() {
    return adjustedList != null ? adjustedList.getSize() : 0;
  }

  public Object getElementAt(int index) {
    return adjustedList != null ? adjustedList.getElementAt(index) : null;
  }

  /**
   * Returns the selection descriptor of the adjusted list, or else of the source list.
   */
  public SelectionDescriptor getSelectionDescriptor() {
    if (adjustedList != null && adjustedList.getSelectionDescriptor() != null) {
      return adjustedList.getSelectionDescriptor();
    }
    return elementList != null ? elementList.getSelectionDescriptor() : null;
  }

  final class SourceListener implements ListDataListener {

    public void intervalAdded(ListDataEvent e) {
      update();
    }

    public void intervalRemoved(ListDataEvent e) {
      update();
    }

    public void contentsChanged(ListDataEvent e) {
      update();
    }
  }
}
