/*
 * Collects the boxes that were added, changed, moved or removed while the view root lays out,
 * and hands them to the listeners when the layout is over: flush brackets them with
 * modificationStart and modificationEnd. View event listeners get the events at once, either for
 * all boxes or for one box.
 */
package com.dallator.xml.core.view.css.event;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every box event takes two paths. fire delivers it at once, and the three sets net out each box's
 * history so that flush reports a box at most once, in its final state. The type codes 0 to 3 of
 * ViewEventListener index the per-type arrays.
 */
public class BoxModifiedListeners {

  private final List listeners = new ArrayList();
  private final List[] viewEventListeners = new List[4];
  /**
   * boxEventListeners and boxEventBoxes are parallel lists: entry i of one belongs to entry i of
   * the other. Every add and remove must keep their indexes aligned.
   */
  private final List[] boxEventListeners = new List[4];
  private final List[] boxEventBoxes = new List[4];

  /**
   * Linked hash sets drop repeated reports of a box and keep the order of the first report.
   */
  private final Set added = new LinkedHashSet();
  private final Set changed = new LinkedHashSet();
  private final Set removed = new LinkedHashSet();

  public BoxModifiedListeners() {
    for (int i = 0; i < 4; i++) {
      viewEventListeners[i] = new ArrayList();
      boxEventListeners[i] = new ArrayList();
      boxEventBoxes[i] = new ArrayList();
    }
  }

  public void addBoxModifiedListener(final BoxModifiedListener listener) {
    // BoxModifiedListeners are kept unique and non-null. View event listeners have no such check,
    // so one added twice is called twice.
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeBoxModifiedListener(final BoxModifiedListener listener) {
    listeners.remove(listener);
  }

  public void addViewEventListener(final int type, final ViewEventListener listener) {
    viewEventListeners[type].add(listener);
  }

  public void removeViewEventListener(final int type, final ViewEventListener listener) {
    viewEventListeners[type].remove(listener);
  }

  public void addViewEventListener(final int type, final ViewEventListener listener, final BoxView box) {
    boxEventListeners[type].add(listener);
    boxEventBoxes[type].add(box);
  }

  public void removeViewEventListener(final int type, final ViewEventListener listener, final BoxView box) {
    final List boxes = boxEventBoxes[type];
    for (int i = 0; i < boxes.size(); i++) {
      // Boxes and listeners are compared by identity, and only the first matching pair is dropped.
      if (boxes.get(i) == box && boxEventListeners[type].get(i) == listener) {
        boxes.remove(i);
        boxEventListeners[type].remove(i);
        return;
      }
    }
  }

  /**
   * Starts collecting for a new view tree.
   */
  public void prepare() {
    added.clear();
    changed.clear();
    removed.clear();
  }

  public void release() {
    // Pending boxes and per-box registrations are cleared. General view listeners and
    // BoxModifiedListeners stay registered.
    prepare();
    for (int i = 0; i < 4; i++) {
      boxEventListeners[i].clear();
      boxEventBoxes[i].clear();
    }
  }

  public void boxAdded(final BoxView box) {
    // A box removed and then added again in one round is reported only as added.
    removed.remove(box);
    added.add(box);
    fire(ViewEventListener.BOX_ADDED, box);
  }

  public void boxChanged(final BoxView box) {
    // Changes to a box added in this round are folded into its addition.
    if (!added.contains(box)) {
      changed.add(box);
    }
    fire(ViewEventListener.BOX_CHANGED, box);
  }

  public void boxMoved(final BoxView box) {
    if (!added.contains(box)) {
      changed.add(box);
    }
    fire(ViewEventListener.BOX_MOVED, box);
  }

  public void boxRemoved(final BoxView box) {
    // A box added and removed in the same round leaves both sets and is never reported. A removed
    // box is also dropped from the changed set below.
    if (!added.remove(box)) {
      removed.add(box);
    }
    changed.remove(box);
    fire(ViewEventListener.BOX_REMOVED, box);
  }

  private void fire(final int type, final BoxView box) {
    // Listeners for all boxes are called first, then those registered for this very box.
    final List general = viewEventListeners[type];
    for (int i = 0; i < general.size(); i++) {
      ((ViewEventListener) general.get(i)).viewEvent(type, box);
    }
    final List boxes = boxEventBoxes[type];
    for (int i = 0; i < boxes.size(); i++) {
      if (boxes.get(i) == box) {
        ((ViewEventListener) boxEventListeners[type].get(i)).viewEvent(type, box);
      }
    }
  }

  /**
   * Hands the collected boxes to the listeners and starts collecting anew.
   */
  public void flush() {
    if (added.isEmpty() && changed.isEmpty() && removed.isEmpty()) {
      return;
    }
    final Object[] adds = added.toArray();
    final Object[] changes = changed.toArray();
    final Object[] removes = removed.toArray();
    // The sets are copied and cleared before any listener runs. Events raised from inside a
    // callback therefore collect for the next flush and do not touch this round's arrays.
    prepare();
    // A snapshot of the listeners, so adding or removing one during the flush does not affect this
    // round.
    final Object[] targets = listeners.toArray();
    for (int i = 0; i < targets.length; i++) {
      final BoxModifiedListener listener = (BoxModifiedListener) targets[i];
      listener.modificationStart();
      // Each listener gets all additions, then changes, then removals, between its own start and
      // end calls.
      for (int j = 0; j < adds.length; j++) {
        listener.boxAdded((BoxView) adds[j]);
      }
      for (int j = 0; j < changes.length; j++) {
        listener.boxChanged((BoxView) changes[j]);
      }
      for (int j = 0; j < removes.length; j++) {
        listener.boxRemoved((BoxView) removes[j]);
      }
      listener.modificationEnd();
    }
  }
}
