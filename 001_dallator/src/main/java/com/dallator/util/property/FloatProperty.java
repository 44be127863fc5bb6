package com.dallator.util.property;

import com.dallator.util.ListenerList;

/**
 * A float value with a default value, bounded by a minimum and a maximum.
 * Values set outside the range are clamped to it; listeners are notified of
 * every change.
 */
public class FloatProperty {

	private final float defaultValue;
	private final float minimum;
	private final float maximum;
	private float value;
	private ListenerList listeners;

	/**
	 * Create a property with the initial value, the default value and the
	 * range [minimum, maximum]; the initial value is clamped to the range.
	 */
	public FloatProperty(float value, float defaultValue, float minimum, float maximum) {
		this.defaultValue = defaultValue;
		this.minimum = minimum;
		this.maximum = maximum;
		this.value = clamp(value);
	}

	public void addListener(FloatPropertyListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	public float floatValue() {
		return value;
	}

	/**
	 * Set the value, clamped to the range; listeners are notified if it
	 * changes.
	 */
	public void setValue(float newValue) {
		newValue = clamp(newValue);
		if (newValue != value) {
			float oldValue = value;
			value = newValue;
			if (listeners != null && listeners.hasListeners()) {
				listeners.fire(new FloatPropertyChange(this, oldValue, newValue), PropertyDispatcher.INSTANCE);
			}
		}
	}

	/**
	 * Take the value of another property.
	 */
	public void copyFrom(FloatProperty other) {
		setValue(other.floatValue());
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	private float clamp(float v) {
		return Math.min(Math.max(v, minimum), maximum);
	}
}
