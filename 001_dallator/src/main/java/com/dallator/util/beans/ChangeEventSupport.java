package com.dallator.util.beans;

import java.beans.PropertyChangeSupport;

/**
 * Property change support for the beans of this package: registers
 * PropertyChangeListeners, for all or for single named properties, and
 * notifies them of changes of the bean passed to the constructor.  Besides
 * the object, int and boolean forms of PropertyChangeSupport it fires float
 * and double changes.  As with all forms, nothing is fired when the old and
 * the new value are equal.
 */
public class ChangeEventSupport extends PropertyChangeSupport {

	/**
	 * Create the support for the given bean, the source of all events fired.
	 */
	public ChangeEventSupport(Object sourceBean) {
		super(sourceBean);
	}

	/**
	 * Report a float property change to the registered listeners.
	 */
	public void firePropertyChange(String propertyName, float oldValue, float newValue) {
		if (oldValue != newValue) {
			firePropertyChange(propertyName, Float.valueOf(oldValue), Float.valueOf(newValue));
		}
	}

	/**
	 * Report a double property change to the registered listeners.
	 */
	public void firePropertyChange(String propertyName, double oldValue, double newValue) {
		if (oldValue != newValue) {
			firePropertyChange(propertyName, Double.valueOf(oldValue), Double.valueOf(newValue));
		}
	}
}
