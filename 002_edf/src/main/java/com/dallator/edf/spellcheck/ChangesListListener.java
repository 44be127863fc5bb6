/*
 * Keeps spell-check results in step with the editor's change list, whose entries are Sections.
 * When enabled, it registers itself as a list data listener, and each reported entry is turned
 * into a boundary range and rechecked. Added and changed sections first lose their misspelled
 * markers and are then rechecked. Removed and replaced sections are rechecked from their old
 * values, which only ListDataEventExt events carry. On a content change, the old values are
 * handled before the current ones.
 */
package com.dallator.edf.spellcheck;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.changes.ChangeList;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;
import com.dallator.util.swing.ListDataEventExt;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class ChangesListListener extends ReSpellCheckListener implements ListDataListener {

  /* (non-Javadoc)
   * 
   * @see com.dallator.edf.spellcheck.ReSpellCheckListener#setEnabled(boolean) */
  @Override
  public void setEnabled(boolean enabled) {
    // If the spell checker, the editor kit or the change list is missing, the call does nothing
    // and no listener is added or removed.
    SpellChecker spellChecker = getSpellChecker();
    if (spellChecker != null) {
      XMLEditorKit editorKit = spellChecker.getEditorKit();
      if (editorKit != null) {
        ChangeList changeList = editorKit.getChangeToolkit().getChangeList();
        if (changeList != null) {
          if (enabled) {
            changeList.addListDataListener(this);
          } else {
            changeList.removeListDataListener(this);
          }
        }
      }
    }
  }

  private BoundaryContainer toBoundaryContainer(Section section) {
    // The range runs from the point the section returns with a first flag of false to the point it
    // returns with true. Each call is given its own new BoundaryPoint.
    return new BoundaryContainer(section.getBoundaryPoint(new BoundaryPoint(),
                                                          false, true), section.getBoundaryPoint(new BoundaryPoint(), true, true));
  }

  /*
   * @see javax.swing.event.ListDataListener#intervalAdded(javax.swing.event.ListDataEvent) */
  @Override
  public void intervalAdded(ListDataEvent e) {
    recheckChangedElements(e);
  }

  /*
   * @see
   * javax.swing.event.ListDataListener#intervalRemoved(javax.swing.event.ListDataEvent) */
  @Override
  public void intervalRemoved(ListDataEvent e) {
    // Removed entries are gone from the list, so only their old values in the event can be
    // rechecked.
    recheckOldValues(e);
  }

  /*
   * @see
   * javax.swing.event.ListDataListener#contentsChanged(javax.swing.event.ListDataEvent) */
  @Override
  public void contentsChanged(ListDataEvent e) {
    // The old content is handled first and the current content second, so both the vanished text
    // and the new text are looked at again.
    recheckOldValues(e);
    recheckChangedElements(e);
  }

  private void recheckChangedElements(ListDataEvent e) {
    int index0 = e.getIndex0();
    int index1 = e.getIndex1();
    ChangeList changeList = (ChangeList) e.getSource();
    // The interval is inclusive. For example, index0 2 and index1 4 give three passes, over
    // entries 2, 3 and 4. If index1 is below index0, no entries are visited.
    for (int i = 0; i <= index1 - index0; i++) {
      Section section = (Section) changeList.getElementAt(i + index0);
      if (section != null) {
        BoundaryContainer range = toBoundaryContainer(section);
        // Existing misspelled markers in the range are cleared before the recheck, so a marker
        // does not stay where the new check finds no error.
        getSpellChecker().getMisspelledMarkerHandler().removeMarker(range);
        recheck(range);
      }
    }
  }

  /**
   * Recheck contents
   * 
   * @param e ListDataEvent
   */
  private void recheckOldValues(ListDataEvent e) {
    // recheck deleted parts
    if (e instanceof ListDataEventExt) {
      // A plain ListDataEvent carries no old values, so such an event leads to no recheck here.
      int index0 = e.getIndex0();
      int index1 = e.getIndex1();
      ListDataEventExt listDataEventExt = (ListDataEventExt) e;
      for (int i = 0; i <= index1 - index0; i++) {
        Section section = (Section) listDataEventExt.getOldValue(i + index0);
        if (section != null) {
          BoundaryContainer range = toBoundaryContainer(section);
          // A section whose start and end points are equal covers no text and is skipped. Unlike
          // added sections, markers are not removed first on this path.
          if (!range.getStartBoundaryPoint().equals(range.getEndBoundaryPoint())) {
            // The start is moved back one character, when not already at offset zero, so a word
            // joined across the removed section's start is checked again.
            range = new BoundaryContainer(
                                          range.getStartContainer(),
                                          Math.max(0, range.getStartOffset() - 1),
                                          range.getEndContainer(),
                                          range.getEndOffset());
            recheck(range);
          }
        }
      }
    }
  }
}
