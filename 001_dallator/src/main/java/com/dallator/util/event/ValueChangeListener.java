package com.dallator.util.event;

import java.util.EventListener;

/**
 * Listens to the changes of a property value.
 */
public interface ValueChangeListener extends EventListener {

  void valueChanged(ValueChangeEvent event);
}
