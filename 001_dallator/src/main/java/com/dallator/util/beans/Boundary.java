package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * A boundary is an observable boolean condition: its current value is read
 * with getBooleanValue, and registered PropertyChangeListeners are notified
 * when that value changes.  Boundaries are combined with Conjunction,
 * Disjunction and Negation and serve as enabled state requirements of
 * actions.
 *
 * @see Conjunction
 * @see Disjunction
 * @see Negation
 */
public interface Boundary extends JavaBean {

	/**
	 * Return the current boolean value of this boundary.
	 */
	public boolean getBooleanValue();

	/**
	 * Add a listener notified when the value of this boundary changes.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Remove a listener added with addPropertyChangeListener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
}
