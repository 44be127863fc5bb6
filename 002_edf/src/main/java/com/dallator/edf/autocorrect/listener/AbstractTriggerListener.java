package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.trigger.AbstractTrigger;
import com.dallator.edf.autocorrect.trigger.TriggerEvent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the listeners of an {@link AbstractTrigger}. A listener is registered at its trigger
 * with {@link #setRegistered(boolean)} and handles events only while it is enabled; both start
 * off. A consuming listener may mark an event consumed, which stops the consuming listeners after
 * it.
 */
public abstract class AbstractTriggerListener {

  /**
   * The property fired when the listener is enabled or disabled; the trigger counts its enabled
   * listeners through it.
   */
  public static final String ENABLED_PROPERTY = "triggerListenerEnabled";

  private final XMLEditorKit editorKit;
  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private boolean enabled;
  private boolean registered;

  public AbstractTriggerListener(XMLEditorKit editorKit) {
    super();
    this.editorKit = editorKit;
  }

  /**
   * Handles an event of the trigger.
   */
  public abstract void handleEvent(TriggerEvent event);

  /**
   * Returns true if this listener may consume the events it handles.
   */
  public abstract boolean isConsuming();

  /**
   * Returns the trigger this listener registers with.
   */
  protected abstract AbstractTrigger getTrigger();

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      changeSupport.firePropertyChange(ENABLED_PROPERTY, !enabled, enabled);
    }
  }

  public boolean isRegistered() {
    return registered;
  }

  /**
   * Adds this listener to its trigger or removes it.
   */
  public void setRegistered(boolean registered) {
    if (this.registered != registered) {
      AbstractTrigger trigger = getTrigger();
      if (trigger != null) {
        this.registered = registered;
        if (registered) {
          trigger.addListener(this);
        } else {
          trigger.removeListener(this);
        }
      }
    }
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }
}
