package com.dallator.util.action;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.Boundary;

/**
 * Base of the enabled state requirements of actions: a Boundary whose value
 * subclasses set with setBooleanValue whenever the condition they observe
 * changes.  A requirement is initially false.
 *
 * @see DefaultAction#addEnabledStateRequirement(Boundary)
 */
public class BaseRequirement extends BeanObject implements Boundary {

	/** Name carried by the change events of the boolean value. */
	public static final String BOOLEAN_VALUE_PROPERTY = "booleanValue";

	private boolean value;

	public BaseRequirement() {
	}

	public boolean getBooleanValue() {
		return value;
	}

	/**
	 * Set the value of the requirement; listeners are notified if it changes.
	 */
	protected void setBooleanValue(boolean newValue) {
		if (newValue != value) {
			value = newValue;
			firePropertyChange(BOOLEAN_VALUE_PROPERTY, !newValue, newValue);
		}
	}
}
