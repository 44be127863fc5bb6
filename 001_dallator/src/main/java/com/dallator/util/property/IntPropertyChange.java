/*
 * Carries the property as the event source, with its values before and after one clamped change;
 * getProperty casts the source back to IntProperty for listeners.
 */
package com.dallator.util.property;

import java.util.EventObject;

/**
 * Reports a change of the value of a IntProperty.
 */
public class IntPropertyChange extends EventObject {

	private final int oldValue;
	private final int newValue;

	public IntPropertyChange(IntProperty property, int oldValue, int newValue) {
		super(property);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public IntProperty getProperty() {
		return (IntProperty) getSource();
	}

	public int getOldValue() {
		return oldValue;
	}

	public int getNewValue() {
		return newValue;
	}
}
