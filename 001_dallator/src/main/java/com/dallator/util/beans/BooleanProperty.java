/*
 * A mutable boolean that notifies listeners through its ChangeEventSupport whenever
 * setBooleanValue actually changes the stored value. The event is always named "propertyValue".
 */
package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * BooleanProperty is a mutable boolean value.  The property is
 * initially <em>false</em>.  Any change to the value is propagated
 * to the registered PropertyChangeListeners.
 *
 * @see java.beans.PropertyChangeListener
 * @see com.dallator.util.beans.BooleanValue
 */
public class BooleanProperty implements BooleanValue, JavaBean {

	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/** The mutable attribute holding the value. */
	private boolean value;

	/**
	 * Create a boolean with initial false.
	 */
	public BooleanProperty() {
	}

	/**
	 * Create a boolean with a value.
	 */
	public BooleanProperty(boolean v) {
		// Stores the initial value without firing anything, since no listener can be registered
		// yet.
		value = v;
	}

	/**
	 * BOILERPLATE BEANS CODE
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Set the booleanValue held by this property, fires a property change
	 * event if the old value differs with <em>newValue</em>.
	 */
	public final void setBooleanValue(boolean newValue) {
		// Equal values return without firing, so repeated sets are silent. After the assignment
		// the old value is simply !value, so a change from false to true fires old false, new
		// true.
		if (newValue != value) {
			value = newValue;
			changeSupport.firePropertyChange("propertyValue", !value, value);
		}
	}

	/**
	 * Return the current booleanValue of this property.
	 */
	public final boolean getBooleanValue() {
		return value;
	}

}
