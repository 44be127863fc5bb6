package com.dallator.util;

import java.util.ArrayList;

/**
 * An ordered list of listeners with fire methods that pass each listener, in the order they were
 * added, to a small handler object which makes the actual call. Firing works on a snapshot of
 * the list, so listeners may add or remove listeners while an event is delivered. A listener is
 * held once; adding it again has no effect. A runtime exception thrown by one listener is written
 * to the list's log and does not keep the others from being called.
 */
public class ListenerList {

  /**
   * Delivers an event object to one listener.
   */
  public interface EventDispatcher {
    void dispatch(Object listener, Object event);
  }

  /**
   * Notifies one listener, without an argument.
   */
  public interface Notifier {
    void notifyListener(Object listener);
  }

  /**
   * Calls one listener with one parameter.
   */
  public interface SingleParamHandler {
    void handleEvent(Object listener, Object param1);
  }

  /**
   * Calls one listener with two parameters.
   */
  public interface DoubleParamHandler {
    void handleEvent(Object listener, Object param1, Object param2);
  }

  /**
   * Calls one listener with two arguments.
   */
  public interface Callback {
    void invoke(Object listener, Object argument1, Object argument2);
  }

  private final ArrayList listeners = new ArrayList();

  private final Log log = new Log();

  public ListenerList() {
  }

  /**
   * Returns the log that exceptions thrown by listeners are written to.
   */
  public Log getLog() {
    return log;
  }

  /**
   * Adds the listener at the end unless it is null or already in the list.
   */
  public void add(Object listener) {
    if (listener != null && indexOf(listener) < 0) {
      listeners.add(listener);
    }
  }

  /**
   * Removes the listener; returns true if it was in the list.
   */
  public boolean remove(Object listener) {
    int index = indexOf(listener);
    if (index >= 0) {
      listeners.remove(index);
      return true;
    }
    return false;
  }

  public void addListener(Object listener) {
    add(listener);
  }

  public boolean removeListener(Object listener) {
    return remove(listener);
  }

  private int indexOf(Object listener) {
    for (int i = 0; i < listeners.size(); i++) {
      if (listeners.get(i) == listener) {
        return i;
      }
    }
    return -1;
  }

  public boolean contains(Object listener) {
    return indexOf(listener) >= 0;
  }

  public int size() {
    return listeners.size();
  }

  public Object get(int index) {
    return listeners.get(index);
  }

  public boolean isEmpty() {
    return listeners.isEmpty();
  }

  public boolean hasListeners() {
    return !listeners.isEmpty();
  }

  public void clear() {
    listeners.clear();
  }

  /**
   * Returns the listeners in the order they were added.
   */
  public Object[] toArray() {
    return listeners.toArray();
  }

  // Firing.

  public void fire(Object event, EventDispatcher dispatcher) {
    Object[] snapshot = toArray();
    for (int i = 0; i < snapshot.length; i++) {
      try {
        dispatcher.dispatch(snapshot[i], event);
      }
      catch (RuntimeException e) {
        log.throwable(e);
      }
    }
  }

  public void fireEvent(Object event, EventDispatcher dispatcher) {
    fire(event, dispatcher);
  }

  public void fire(Object argument1, Object argument2, Callback callback) {
    Object[] snapshot = toArray();
    for (int i = 0; i < snapshot.length; i++) {
      try {
        callback.invoke(snapshot[i], argument1, argument2);
      }
      catch (RuntimeException e) {
        log.throwable(e);
      }
    }
  }

  public void fireEvent(Object param1, SingleParamHandler handler) {
    Object[] snapshot = toArray();
    for (int i = 0; i < snapshot.length; i++) {
      try {
        handler.handleEvent(snapshot[i], param1);
      }
      catch (RuntimeException e) {
        log.throwable(e);
      }
    }
  }

  public void fireEvent(Object param1, Object param2, DoubleParamHandler handler) {
    Object[] snapshot = toArray();
    for (int i = 0; i < snapshot.length; i++) {
      try {
        handler.handleEvent(snapshot[i], param1, param2);
      }
      catch (RuntimeException e) {
        log.throwable(e);
      }
    }
  }

  public void fireNotification(Notifier notifier) {
    Object[] snapshot = toArray();
    for (int i = 0; i < snapshot.length; i++) {
      try {
        notifier.notifyListener(snapshot[i]);
      }
      catch (RuntimeException e) {
        log.throwable(e);
      }
    }
  }
}
