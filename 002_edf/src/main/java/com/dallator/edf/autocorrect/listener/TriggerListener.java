package com.dallator.edf.autocorrect.listener;

import java.awt.Event;

/**
 * A listener of a trigger that keeps a plain listener list; it is told of every event.
 */
public interface TriggerListener {

  public void handleEvent(Event e);

}
