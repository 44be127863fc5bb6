package com.dallator.util.property;

import com.dallator.util.ListenerList;

/**
 * A String value whose listeners are notified of every change.
 */
public class StringProperty {

	private String value;
	private ListenerList listeners;

	public StringProperty(String value) {
		this.value = value;
	}

	public void addListener(StringPropertyListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	public String getValue() {
		return value;
	}

	/**
	 * Set the value; listeners are notified if it changes.
	 */
	public void setValue(String newValue) {
		if (newValue == null ? value != null : !newValue.equals(value)) {
			String oldValue = value;
			value = newValue;
			if (listeners != null && listeners.hasListeners()) {
				listeners.fire(new StringPropertyChange(this, oldValue, newValue), PropertyDispatcher.INSTANCE);
			}
		}
	}
}
