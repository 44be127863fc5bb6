/*
 * Base class that gives subclasses bound-property support by forwarding every listener
 * registration and every firePropertyChange overload to a single ChangeEventSupport built with
 * this bean. The fire methods are protected and final, so only subclasses raise events and none
 * can change how they are passed on.
 */
package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * Bean object may be used as a base class to inherit bean-like behavior.
 */
public class BeanObject implements JavaBean {
	
	
	/**
	 * One instance per bean, created with the object itself and never replaced, so all
	 * registrations and events go through the same helper.
	 */
	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/**
	 * Add listener to all property changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Add listener to changes of the named property.
	 */
	public void addPropertyChangeListener(String n, PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(n, l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	public void removePropertyChangeListener(String n, PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(n, l);
	}

	/**
	 * Overloads for primitive and String values let subclasses pass old and new values directly;
	 * each forwards them unchanged to changeSupport.
	 */
	protected final void firePropertyChange(String pName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}
	
	protected final void firePropertyChange(String pName, boolean oldValue, boolean newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}
	
	protected final void firePropertyChange(String pName, int oldValue, int newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}
	
	protected final void firePropertyChange(String pName, float oldValue, float newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}
	
	protected final void firePropertyChange(String pName, double oldValue, double newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}
	
	protected final void firePropertyChange(String pName, String oldValue, String newValue) {
		changeSupport.firePropertyChange(pName, oldValue, newValue);
	}

}
