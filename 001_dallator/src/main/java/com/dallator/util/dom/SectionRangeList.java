/*
 * Presents the sections of a SectionList as a list model of their ranges, each built on request by
 * the range descriptor from the section at the same index. Size and sections come straight from
 * the section list, which brings itself up to date on access. Its list data events are re-sent
 * with this list as source, keeping type and indices, through a listener that setSectionList moves
 * from the old list to the new one.
 */
package com.dallator.util.dom;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.ranges.Range;

/**
 * The ranges of the sections of a SectionList, as a list model: element i is the range of
 * section i, taken as the range descriptor says. Changes of the section list are passed on to
 * the listeners of this list.
 */
public class SectionRangeList implements ListModel {

  private final RangeDescriptor descriptor;
  private SectionList sectionList;
  private final EventListenerList listeners = new EventListenerList();
  private final ListDataListener sectionListener = new SectionListener();

  public SectionRangeList(RangeDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void setSectionList(SectionList sectionList) {
    if (sectionList != this.sectionList) {
      if (this.sectionList != null) {
        this.sectionList.removeListDataListener(sectionListener);
      }
      this.sectionList = sectionList;
      if (sectionList != null) {
        sectionList.addListDataListener(sectionListener);
      }
      // Reports the whole list as changed: with 3 sections that is indices 0 to 2, with none 0 to
      // 0. The getSize call may first scan an out-of-date section list, whose own event then
      // reaches these listeners through the listener just added.
      fire(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, Math.max(getSize() - 1, 0)));
    }
  }

  public int getSize() {
    return sectionList != null ? sectionList.getSize() : 0;
  }

  /**
   * Returns the range of section index.
   */
  public Object getElementAt(int index) {
    return getRange(index);
  }

  /**
   * Returns the range of section index.
   */
  public Range getRange(int index) {
    // A new BoundaryContainer is made on each call, so every returned range is a separate object.
    return descriptor.getRange(sectionList.getSection(index), new BoundaryContainer());
  }

  public Section getSection(int index) {
    return sectionList.getSection(index);
  }

  public void addListDataListener(ListDataListener listener) {
    listeners.add(ListDataListener.class, listener);
  }

  public void removeListDataListener(ListDataListener listener) {
    listeners.remove(ListDataListener.class, listener);
  }

  private void fire(ListDataEvent event) {
    Object[] list = listeners.getListenerList();
    // The listener array holds class and listener in pairs, so the loop steps by two from the end
    // and tells listeners in reverse order of adding.
    for (int i = list.length - 2; i >= 0; i -= 2) {
      if (list[i] == ListDataListener.class) {
        ListDataListener listener = (ListDataListener)list[i + 1];
        switch (event.getType()) {
          case ListDataEvent.INTERVAL_ADDED:
            listener.intervalAdded(event);
            break;
          case ListDataEvent.INTERVAL_REMOVED:
            listener.intervalRemoved(event);
            break;
          default:
            listener.contentsChanged(event);
        }
      }
    }
  }

  final class SectionListener implements ListDataListener {
    public void intervalAdded(ListDataEvent e) {
      fire(new ListDataEvent(SectionRangeList.this, e.getType(), e.getIndex0(), e.getIndex1()));
    }

    public void intervalRemoved(ListDataEvent e) {
      fire(new ListDataEvent(SectionRangeList.this, e.getType(), e.getIndex0(), e.getIndex1()));
    }

    public void contentsChanged(ListDataEvent e) {
      fire(new ListDataEvent(SectionRangeList.this, e.getType(), e.getIndex0(), e.getIndex1()));
    }
  }
}
