/*
 * A Trigger that keeps its listeners in a single ListenerList, and hasListeners reports whether
 * that list is non-empty. notifyListeners hands an AWT Event to each listener in list order. A
 * Throwable from one listener is printed and the loop goes on.
 */
package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.TriggerListener;
import com.dallator.util.ListenerList;

import java.awt.Event;

public abstract class DefaultListenerListTrigger extends Trigger {
  
  private ListenerList listenerList = new ListenerList();
  
  public DefaultListenerListTrigger(XMLEditorKit editorKit) {
    super(editorKit);
  }

  public ListenerList getListenerList() {
    return listenerList;
  }
  
  @Override
  boolean hasListeners() {
    return !getListenerList().isEmpty();
  }
  
  public void addListener(TriggerListener taListener) {
    getListenerList().add(taListener);
  }

  public void removeListener(TriggerListener taListener) {
    getListenerList().remove(taListener);
  }

  void notifyListeners(Event e) {
    // This is the live list itself. Its size is read once, so a listener added during notification
    // is not reached in this pass.
    ListenerList lCopy = getListenerList();
    int i, imax;
    TriggerListener l;
    imax = lCopy.size();
    if(imax > 0) {
      for(i=0; i<imax; i++) {
        try {
          l = (TriggerListener) lCopy.get(i);
          l.handleEvent(e);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  
}
