/*
 * Holds one string and, after each real change, tells every registered listener the old and the
 * new value.
 */
package com.dallator.util.event;

import java.util.ArrayList;

/**
 * A string value that tells its listeners when it changes (setting an equal value is no
 * change).
 */
public class StringProperty {

  private String value;
  private final ArrayList listeners = new ArrayList();

  public StringProperty(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    String old = this.value;
    // Null-aware comparison: null to null is no change, while null to a string, or a string to
    // null, is one.
    if (old == null ? value != null : !old.equals(value)) {
      this.value = value;
      ValueChangeEvent event = new ValueChangeEvent(this, old, value);
      // Listeners are called on a copy of the list, so a listener that adds another during the
      // loop does not disturb it.
      Object[] snapshot = listeners.toArray();
      for (int i = 0; i < snapshot.length; i++) {
        ((ValueChangeListener)snapshot[i]).valueChanged(event);
      }
    }
  }

  public void addChangeListener(ValueChangeListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
}
