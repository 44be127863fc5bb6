/*
 * Tracks which box views of the component's view root lie inside the visible viewport rectangle,
 * and reports boxes entering, changing and leaving it to ViewportBoxListener objects. The visible
 * set is recomputed when the viewport changes, or on resize while the component has no viewport.
 * It also follows box modifications from the view root, batched until modificationEnd. Work
 * happens only while enabled. Enabling hooks the modification listener and computes the first set.
 * Disabling unhooks it and reports every visible box as removed.
 */
package com.dallator.edf;

import com.dallator.util.ListenerList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings({"PackageVisibleField"})
public class ViewportBoxList {
  JXMLComponent component;

  private boolean enabled;

  private ModifiedListener modifiedListener;

  ViewportListener viewportListener;

  ComponentComponentListener componentListener;

  // Boxes last reported as visible; newVisibleBoxes is a scratch set that updateBoxes fills and
  // then swaps with this one, so neither set is reallocated.
  Set<BoxView> visibleBoxes = new HashSet<BoxView>();

  Set<BoxView> newVisibleBoxes = new HashSet<BoxView>();

  // The added, changed and removed sets are pending results of one modification batch and are
  // emptied in modificationEnd.
  Set<BoxView> addedBoxes = new HashSet<BoxView>();

  Set<BoxView> changedBoxes = new HashSet<BoxView>();

  Set<BoxView> removedBoxes = new HashSet<BoxView>();

  // Normalized viewport area from the last updateBoxes; modificationEnd also tests newly added
  // boxes against it.
  Rectangle viewportRectangle = new Rectangle();

  private ListenerList listeners = new ListenerList();

  public ViewportBoxList(JXMLComponent component) {
    this.component = component;
    this.component.addPropertyChangeListener("viewport", new ViewportChangedListener());
    componentListener = new ComponentComponentListener();
    this.component.addComponentListener(componentListener);
  }

  // Enabling registers one modified listener and then calls updateBoxes, firing boxAdded for every
  // box already in view.
  public void setEnabled(boolean enabled) {
    if (enabled != this.enabled) {
      if (enabled) {
        try {
          if (modifiedListener == null) {
            modifiedListener = new ModifiedListener();
            getViewRoot().addBoxModifiedListener(modifiedListener);
          }
          updateBoxes();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      } else {
        try {
          if (modifiedListener != null) {
            getViewRoot().removeBoxModifiedListener(modifiedListener);
            modifiedListener = null;
          }
          clearVisibleBoxes();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      this.enabled = enabled;
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  // Clearing first fires boxRemoved for every visible box, so listeners then see each box still in
  // view added again.
  void refresh() {
    if (isEnabled()) {
      clearVisibleBoxes();
      updateBoxes();
    }
  }

  public JXMLComponent getComponent() {
    return component;
  }

  private ViewRoot getViewRoot() {
    if (component != null) {
      return component.getViewRoot();
    }
    return null;
  }

  public void addListener(ViewportBoxListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ViewportBoxListener listener) {
    listeners.remove(listener);
  }

  // Each listener is called inside its own try, so a throwing listener does not stop the ones
  // after it.
  void fireBoxAdded(BoxViewNode boxViewNode) {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      try {
        ((ViewportBoxListener) listeners.get(i)).boxAdded(boxViewNode);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  void fireBoxChanged(BoxViewNode boxViewNode) {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      try {
        ((ViewportBoxListener) listeners.get(i)).boxChanged(boxViewNode);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  void fireBoxRemoved(BoxViewNode boxViewNode) {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      try {
        ((ViewportBoxListener) listeners.get(i)).boxRemoved(boxViewNode);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  // Example: visible {A,B}, found {B,C}. B is removed from visible with no event, and C fires
  // boxAdded. The leftover {A} fires boxRemoved and is cleared. The swap makes visible {B,C} and
  // leaves the emptied set as the next scratch set. Additions are reported before removals.
  void updateBoxes() {
    viewportRectangle = getComponent().normalize(getComponent().getViewPortRectangle());
    getViewRoot().findBoxViewNodes(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height, newVisibleBoxes);
    for (BoxView boxView : newVisibleBoxes) {
      if (!visibleBoxes.remove(boxView)) {
        fireBoxAdded(boxView);
      }
    }
    clearVisibleBoxes();
    Set<BoxView> tmp = visibleBoxes;
    visibleBoxes = newVisibleBoxes;
    newVisibleBoxes = tmp;
  }

  private void clearVisibleBoxes() {
    for (Iterator iterator = visibleBoxes.iterator(); iterator.hasNext();) {
      BoxViewNode boxViewNode = (BoxViewNode) iterator.next();
      fireBoxRemoved(boxViewNode);
    }
    visibleBoxes.clear();
  }

  class ModifiedListener implements BoxModifiedListener {
    public void modificationStart() {
    }

    /**
     * Only recorded here; whether the box is visible is decided in modificationEnd against the
     * viewport.
     */
    public void boxAdded(BoxViewNode boxViewNode) {
      addedBoxes.add((BoxView) boxViewNode);
    }

    /**
     * Boxes not visible, or added in this batch, are skipped; an added box is reported as added,
     * not changed.
     */
    public void boxChanged(BoxViewNode boxViewNode) {
      if (visibleBoxes.contains(boxViewNode) && !addedBoxes.contains(boxViewNode)) {
        changedBoxes.add((BoxView) boxViewNode);
      }
    }

    /**
     * A visible box is queued for removal. Otherwise any pending add or change for it is dropped,
     * so a box added and removed within one batch yields no event.
     */
    public void boxRemoved(BoxViewNode boxViewNode) {
      if (visibleBoxes.remove(boxViewNode)) {
        removedBoxes.add((BoxView) boxViewNode);
      } else {
        addedBoxes.remove(boxViewNode);
        changedBoxes.remove(boxViewNode);
      }
    }

    /**
     * Added boxes outside the viewport are dropped. Example: visible box X gets boxRemoved, moving
     * it to removedBoxes, then boxAdded. If X still intersects, it rejoins visible, leaves
     * removedBoxes and fires one boxChanged instead of a removal and an addition. Events go out in
     * the order added, changed, removed.
     */
    public void modificationEnd() {
      if (!addedBoxes.isEmpty()) {
        for (BoxView boxView : addedBoxes) {
          if (boxView.intersects(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height)) {
            if (visibleBoxes.add(boxView)) {
              if (removedBoxes.remove(boxView)) {
                fireBoxChanged(boxView);
              } else {
                fireBoxAdded(boxView);
              }
            }
          }
        }
        addedBoxes.clear();
      }
      if (!changedBoxes.isEmpty()) {
        for (Iterator iterator = changedBoxes.iterator(); iterator.hasNext();) {
          BoxViewNode boxViewNode = (BoxViewNode) iterator.next();
          fireBoxChanged(boxViewNode);
        }
        changedBoxes.clear();
      }

      if (!removedBoxes.isEmpty()) {
        for (Iterator iterator = removedBoxes.iterator(); iterator.hasNext();) {
          BoxViewNode boxViewNode = (BoxViewNode) iterator.next();
          fireBoxRemoved(boxViewNode);
        }
        removedBoxes.clear();
      }
    }
  }

  // Moves the change listener from the old viewport to the new one. The resize listener is removed
  // in either case and is only re-added when there is no viewport, so exactly one of the two
  // drives updates.
  class ViewportChangedListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      JViewport oldValue = (JViewport) event.getOldValue();
      JViewport newValue = (JViewport) event.getNewValue();
      if (oldValue != null) {
        oldValue.removeChangeListener(viewportListener);
        viewportListener = null;
      }
      if (componentListener != null) {
        component.removeComponentListener(componentListener);
        componentListener = null;
      }
      if (newValue != null) {
        viewportListener = new ViewportListener();
        newValue.addChangeListener(viewportListener);
      } else {
        componentListener = new ComponentComponentListener();
        component.addComponentListener(componentListener);
      }
    }
  }

  final class ViewportListener implements ChangeListener {
    @Override
    public void stateChanged(ChangeEvent event) {
      try {
        if (isEnabled()) {
          updateBoxes();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  final class ComponentComponentListener extends ComponentAdapter {
    @Override
    public void componentResized(ComponentEvent event) {
      try {
        if (isEnabled()) {
          updateBoxes();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
