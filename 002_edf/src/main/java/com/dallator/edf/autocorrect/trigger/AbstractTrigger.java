/*
 * Keeps the listeners of an autocorrect trigger in two lists, one for listeners that consume
 * events and one for those that don't, plus a running count of how many of them are enabled. A
 * property change listener on "triggerListenerEnabled" keeps that count current. Subclasses detect
 * a situation and call fireEvent. fireEvent offers the event to every enabled non-consuming
 * listener, then to enabled consuming listeners in list order until one marks the event consumed.
 * Helpers give subclasses the editor kit, the caret and the view character sequence, either whole
 * or cut to one block.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class AbstractTrigger {
  
  private XMLEditorKit editorKit;
  private ListenerList consumingListeners;
  private ListenerList nonConsumingListeners;
  /**
   * Counts registered listeners that are currently enabled. It goes up on add or enable and down
   * on remove or disable, and fireEvent returns at once when it is zero.
   */
  private int enabledListenerCount = 0;
  private TrigerListenerEnabledListener enabledListener = null;
  
  
  public AbstractTrigger(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
    consumingListeners = new ListenerList();
    nonConsumingListeners = new ListenerList();
    enabledListener = new TrigerListenerEnabledListener();
  }
  
  public abstract void setEnabled(boolean newEnabled);
  
  public abstract boolean isEnabled();
  
  public abstract void analyzeAndTrigger();
  
  public boolean hasRegisteredListener() {
    return !consumingListeners.isEmpty() || !nonConsumingListeners.isEmpty();
  }
  
  public boolean hasEnabledListener() {
    return enabledListenerCount > 0;
  }

  /**
   * isConsuming picks the list here, and removeListener reads it again to find the listener, so it
   * must give the same answer for as long as the listener is registered.
   */
  public void addListener(AbstractTriggerListener l) {
    if(l.isConsuming()) {
      consumingListeners.add(l);
    } else {
      nonConsumingListeners.add(l);
    }
    l.addPropertyChangeListener("triggerListenerEnabled", enabledListener);
    if(l.isEnabled()) {
      enabledListenerCount++;
    }
  }

  public void removeListener(AbstractTriggerListener l) {
    boolean removed = false;
    if(l.isConsuming()) {
      removed = consumingListeners.remove(l);
    } else {
      removed = nonConsumingListeners.remove(l);
    }
    // The property listener is detached and the count adjusted only when a list really held the
    // listener, so removing an unregistered listener leaves the count alone.
    if(removed) {
      l.removePropertyChangeListener("triggerListenerEnabled", enabledListener);
      if(l.isEnabled()) {
        enabledListenerCount--;
      }
    }
  }
  
  protected void fireEvent(TriggerEvent e) {
    if(!hasEnabledListener()) {
      return;
    }
    int i, imax;
    AbstractTriggerListener l;
    imax = nonConsumingListeners.size();
    for(i=0; i<imax; i++) {
      // Each listener runs in its own try block, so a Throwable from one is printed and the
      // remaining listeners are still called.
      try {
        l = (AbstractTriggerListener) nonConsumingListeners.get(i);
        if(l.isEnabled()) {
          l.handleEvent(e);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    imax = consumingListeners.size();
    // Non-consuming listeners have all run by now; this loop stops at the first consuming listener
    // that sets the event consumed, so later consuming listeners never see it.
    for(i=0; i<imax && !e.isConsumed(); i++) {
      try {
        l = (AbstractTriggerListener) consumingListeners.get(i);
        if(l.isEnabled()) {
          l.handleEvent(e);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
  
  protected XMLEditorKit getEditorKit() {
    return editorKit;
  }
  
  protected Caret getCaret() {
    return editorKit.getCaret();
  }
  
  protected ViewCharSequence getViewCharSequence() {
    return editorKit.getComponent().getViewCharSequence();
  }
  
  /**
   * Builds a Block around p with the editor kit, then cuts the full sequence to that block.
   */
  protected ViewCharSequence getViewCharSequenceForBlock(BoundaryPoint p) {
    return getViewCharSequenceForBlock(new Block(p, editorKit));
  }
  
  protected ViewCharSequence getViewCharSequenceForBlock(Block aBlock) {
    return getViewCharSequence().viewSubSequence(aBlock);
  }
  
  
  protected ListenerList getConsumingListenerList() {
    return consumingListeners;
  }
  
  protected ListenerList getNonConsumingListenerList() {
    return nonConsumingListeners;
  }
  
  
  /**
   * Expects the event's new value to be a Boolean and moves the shared count up or down with it.
   * The assert catches a count going below zero when assertions are on.
   */
  private class TrigerListenerEnabledListener implements PropertyChangeListener {
    /*
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent e) {
      Boolean newEnabled = (Boolean) e.getNewValue();
      if(newEnabled.booleanValue()) {
        enabledListenerCount++;
      } else {
        enabledListenerCount--;
        assert(enabledListenerCount > -1);
      }
    }
  }
  
}
