package com.dallator.edf.editop;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

import org.w3c.dom.ranges.Range;

/**
 * A table of document elements by groups (headings, paragraphs, list items, tables, bookmarks,
 * ...), for example to choose the target of a cross reference. The table is a list model of its
 * groups; each group is a list model of its elements (ranges), which update collects anew from
 * the document. A group's index is the element type index, an element's index within its group
 * the reference index.
 */
public class ElementTable extends AbstractListModel {

  private final ArrayList groups = new ArrayList();

  /**
   * Adds a group at the end of the table.
   */
  public void addGroup(AbstractCollectionInfo group) {
    if (group != null) {
      groups.add(group);
      fireIntervalAdded(this, groups.size() - 1, groups.size() - 1);
    }
  }

  /**
   * Returns the number of groups.
   */
  public int getSize() {
    return groups.size();
  }

  /**
   * Returns the group (a list model of element ranges) at the index.
   */
  public Object getElementAt(int groupIndex) {
    return groups.get(groupIndex);
  }

  /**
   * Returns the element of the group at the index.
   */
  public Object getElementAt(int groupIndex, int elementIndex) {
    return ((AbstractCollectionInfo) groups.get(groupIndex)).getElementAt(elementIndex);
  }

  /**
   * Returns the name of the group at the index.
   */
  public String getGroupName(int groupIndex) {
    return ((AbstractCollectionInfo) groups.get(groupIndex)).getName();
  }

  /**
   * Returns the group index and the index within the group of the element, or null if no group
   * holds it.
   */
  public int[] getElementIndices(Range element) {
    if (element != null) {
      for (int i = 0; i < groups.size(); i++) {
        int index = ((AbstractCollectionInfo) groups.get(i)).indexOf(element);
        if (index >= 0) {
          return new int[] {i, index};
        }
      }
    }
    return null;
  }

  /**
   * Collects the elements of every group anew from the document.
   */
  public void update() {
    for (int i = 0; i < groups.size(); i++) {
      ((AbstractCollectionInfo) groups.get(i)).update();
    }
    if (!groups.isEmpty()) {
      fireContentsChanged(this, 0, groups.size() - 1);
    }
  }
}
