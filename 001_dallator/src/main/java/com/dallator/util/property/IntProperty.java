package com.dallator.util.property;

import com.dallator.util.ListenerList;

/**
 * An int value bounded by a minimum and a maximum.  Values set outside the
 * range are clamped to it; listeners are notified of every change.
 */
public class IntProperty {

	private final int minimum;
	private final int maximum;
	private int value;
	private ListenerList listeners;

	/**
	 * Create a property with the initial value and the range
	 * [minimum, maximum]; the initial value is clamped to the range.
	 */
	public IntProperty(int value, int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = clamp(value);
	}

	public void addListener(IntPropertyListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	public int getValue() {
		return value;
	}

	/**
	 * Set the value, clamped to the range; listeners are notified if it
	 * changes.
	 */
	public void setValue(int newValue) {
		newValue = clamp(newValue);
		if (newValue != value) {
			int oldValue = value;
			value = newValue;
			if (listeners != null && listeners.hasListeners()) {
				listeners.fire(new IntPropertyChange(this, oldValue, newValue), PropertyDispatcher.INSTANCE);
			}
		}
	}

	public int getMinimum() {
		return minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	private int clamp(int v) {
		return Math.min(Math.max(v, minimum), maximum);
	}
}
