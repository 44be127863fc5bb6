/*
 * Carries the property as the event source, with its values before and after one change; either
 * value may be null, since StringProperty accepts null; getProperty casts the source back.
 */
package com.dallator.util.property;

import java.util.EventObject;

/**
 * Reports a change of the value of a StringProperty.
 */
public class StringPropertyChange extends EventObject {

	private final String oldValue;
	private final String newValue;

	public StringPropertyChange(StringProperty property, String oldValue, String newValue) {
		super(property);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public StringProperty getProperty() {
		return (StringProperty) getSource();
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
}
