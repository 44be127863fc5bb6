package com.dallator.util.event;

import java.util.EventObject;

/**
 * Tells that the value of a property changed, with the old and the new value.
 */
public class ValueChangeEvent extends EventObject {

  private final Object oldValue;
  private final Object newValue;

  public ValueChangeEvent(Object source, Object oldValue, Object newValue) {
    super(source);
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public Object getOldValue() {
    return oldValue;
  }

  public Object getNewValue() {
    return newValue;
  }
}
