package com.dallator.util.beans;

/**
 * A mutable, observable boolean value.
 *
 * @see BooleanProperty
 */
public interface BooleanValue extends BooleanReadOnlyProperty {

	/**
	 * Set the boolean value; listeners are notified if it changes.
	 */
	public void setBooleanValue(boolean newValue);
}
