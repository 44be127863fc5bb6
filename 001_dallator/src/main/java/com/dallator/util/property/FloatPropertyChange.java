/*
 * Carries the property as the event source, with its values before and after one change, so a
 * listener can compare them; getProperty casts the source back to FloatProperty.
 */
package com.dallator.util.property;

import java.util.EventObject;

/**
 * Reports a change of the value of a FloatProperty.
 */
public class FloatPropertyChange extends EventObject {

	private final float oldValue;
	private final float newValue;

	public FloatPropertyChange(FloatProperty property, float oldValue, float newValue) {
		super(property);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public FloatProperty getProperty() {
		return (FloatProperty) getSource();
	}

	public float getOldValue() {
		return oldValue;
	}

	public float getNewValue() {
		return newValue;
	}
}
