/*
 * Maintains the set of box views that intersect the component's visible rectangle and tells
 * registered ViewportBoxListeners about boxes entering, changing in or leaving that set.
 * updateBoxes recomputes the set in full on enabling, when the viewport scrolls, and on resize
 * while the component has no viewport. Edits arrive from the view root as batches that
 * ModifiedListener collects and reports at modificationEnd. While disabled, no events are
 * delivered apart from the removals fired when it is switched off.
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
import java.util.Set;

import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewportBoxList
{
  
  JXMLComponent component;
  
  private boolean enabled;
  
  private ModifiedListener modifiedListener;
  ViewportListener viewportListener;
  ComponentComponentListener componentListener;
  
  Set<BoxView> visibleBoxes = new HashSet<BoxView>();
  
  /**
   * Reused buffer for updateBoxes, empty on entry because it is the previous visible set, cleared
   * and swapped out. The three sets after it hold one modification batch and are emptied at its
   * end.
   */
  Set<BoxView> scratchBoxes = new HashSet<BoxView>();
  Set<BoxView> addedBoxes = new HashSet<BoxView>();
  Set<BoxView> changedBoxes = new HashSet<BoxView>();
  Set<BoxView> removedBoxes = new HashSet<BoxView>();
  
  /**
   * Last viewport bounds from updateBoxes. modificationEnd tests new boxes against it, so it is an
   * empty rectangle until the first update.
   */
  Rectangle viewportRectangle = new Rectangle();
  
  private ListenerList listeners = new ListenerList();
  
  public ViewportBoxList(JXMLComponent component)
  {
    this.component = component;
    this.component.addPropertyChangeListener("viewport", new ViewportChangedListener());
    componentListener = new ComponentComponentListener();
    this.component.addComponentListener(componentListener);
  }
  
  public void setEnabled(boolean enabled)
  {
    if (enabled != this.enabled)
    {
      if (enabled)
      {
        try
        {
          if (modifiedListener == null)
          {
            modifiedListener = new ModifiedListener();
            getViewRoot().addBoxModifiedListener(modifiedListener);
          }
          updateBoxes();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
      else
      {
        try
        {
          if (modifiedListener != null)
          {
            getViewRoot().removeBoxModifiedListener(modifiedListener);
            modifiedListener = null;
          }
          removeAllBoxes();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
      // Set even when the steps above threw, because their exceptions are caught and printed.
      this.enabled = enabled;
    }
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  void refresh()
  {
    if (isEnabled())
    {
      // Clearing first makes listeners see every visible box removed and then added again, not
      // just the difference.
      removeAllBoxes();
      updateBoxes();
    }
  }
  
  public JXMLComponent getComponent()
  {
    return component;
  }
  
  private ViewRoot getViewRoot()
  {
    if (component != null)
      return component.getViewRoot();
    return null;
  }
  
  public void addListener(ViewportBoxListener listener)
  {
    listeners.add(listener);
  }
  
  public void removeListener(ViewportBoxListener listener)
  {
    listeners.remove(listener);
  }
  
  void fireBoxAdded(BoxViewNode boxViewNode)
  {
    int size = listeners.size();
    // Size is read once. A throwing listener is printed and the remaining ones are still notified.
    for (int i = 0; i < size; i++)
      try
      {
        ((ViewportBoxListener)listeners.get(i)).boxAdded(boxViewNode);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
  }
  
  void fireBoxChanged(BoxViewNode boxViewNode)
  {
    int size = listeners.size();
    for (int i = 0; i < size; i++)
      try
      {
        ((ViewportBoxListener)listeners.get(i)).boxChanged(boxViewNode);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
  }
  
  void fireBoxRemoved(BoxViewNode boxViewNode)
  {
    int size = listeners.size();
    for (int i = 0; i < size; i++)
      try
      {
        ((ViewportBoxListener)listeners.get(i)).boxRemoved(boxViewNode);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
  }
  
  void updateBoxes()
  {
    viewportRectangle = getComponent().normalize(getComponent().getViewPortRectangle());
    
    // Diffs against the previous set. A found box missing from visibleBoxes is new and fired as
    // added. Found boxes are taken out of visibleBoxes, so what is left there has left the
    // viewport, and removeAllBoxes fires it as removed. Example: visible {A,B}, found {B,C} fires
    // C added, then A removed, leaving {B,C}.
    getViewRoot().findBoxViewNodes(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height, scratchBoxes);
    for (BoxView boxView : scratchBoxes)
      if (!visibleBoxes.remove(boxView))
        fireBoxAdded(boxView);
    removeAllBoxes();
    
    // Swapping avoids allocation; the old, now empty set becomes the next scratch buffer.
    Set<BoxView> tmp = visibleBoxes;
    visibleBoxes = scratchBoxes;
    scratchBoxes = tmp;
  }
  
  private void removeAllBoxes()
  {
    for (BoxViewNode boxViewNode : visibleBoxes)
      fireBoxRemoved(boxViewNode);
    visibleBoxes.clear();
  }
  
  class ModifiedListener
    implements BoxModifiedListener
  {
    
    public void modificationStart() {}
    
    public void boxAdded(BoxViewNode boxViewNode)
    {
      addedBoxes.add((BoxView)boxViewNode);
    }
    
    public void boxChanged(BoxViewNode boxViewNode)
    {
      // Changes only matter for boxes already shown. A box added in the same batch is reported at
      // the end as added instead.
      if (visibleBoxes.contains(boxViewNode) && !addedBoxes.contains(boxViewNode))
        changedBoxes.add((BoxView)boxViewNode);
    }
    
    public void boxRemoved(BoxViewNode boxViewNode)
    {
      // A visible box leaves visibleBoxes at once and is reported at the end, while an unshown one
      // is only dropped from the pending sets.
      if (visibleBoxes.remove(boxViewNode))
        removedBoxes.add((BoxView)boxViewNode);
      else
      {
        addedBoxes.remove(boxViewNode);
        changedBoxes.remove(boxViewNode);
      }
    }
    
    public void modificationEnd()
    {
      if (!addedBoxes.isEmpty())
      {
        for (BoxView boxView : addedBoxes)
          if (boxView.intersects(viewportRectangle.x, viewportRectangle.y, viewportRectangle.width, viewportRectangle.height))
            if (visibleBoxes.add(boxView))
            {
              // A box removed and re-added in one batch is reported once as changed, not as
              // removed and then added.
              if (removedBoxes.remove(boxView))
                fireBoxChanged(boxView);
              else
                fireBoxAdded(boxView);
            }
        addedBoxes.clear();
      }
      if (!changedBoxes.isEmpty())
      {
        for (BoxViewNode boxViewNode : changedBoxes)
          fireBoxChanged(boxViewNode);
        changedBoxes.clear();
      }
      if (!removedBoxes.isEmpty())
      {
        for (BoxViewNode boxViewNode : removedBoxes)
          fireBoxRemoved(boxViewNode);
        removedBoxes.clear();
      }
    }
    
  }
  
  class ViewportChangedListener
    implements PropertyChangeListener
  {
    
    public void propertyChange(PropertyChangeEvent evt)
    {
      JViewport oldViewport = (JViewport)evt.getOldValue();
      JViewport newViewport = (JViewport)evt.getNewValue();
      if (oldViewport != null)
      {
        oldViewport.removeChangeListener(viewportListener);
        viewportListener = null;
      }
      if (componentListener != null)
      {
        // The resize listener is used only while there is no viewport; with a viewport, scroll
        // changes drive updates instead.
        component.removeComponentListener(componentListener);
        componentListener = null;
      }
      if (newViewport != null)
      {
        viewportListener = new ViewportListener();
        newViewport.addChangeListener(viewportListener);
      }
      else
      {
        componentListener = new ComponentComponentListener();
        component.addComponentListener(componentListener);
      }
    }
  }
  
  final class ViewportListener
    implements ChangeListener
  {
    
    public void stateChanged(ChangeEvent e)
    {
      try
      {
        if (isEnabled())
          updateBoxes();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
    
  }
  
  final class ComponentComponentListener
    extends ComponentAdapter
  {
    
    public void componentResized(ComponentEvent e)
    {
      try
      {
        if (isEnabled())
          updateBoxes();
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
    
  }
  
}
