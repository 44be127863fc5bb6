/*
 * Observes at most one Boundary operand and exposes its negation as an observable booleanValue.
 * setProperty moves a single lazily created NegationListener from the old operand to the new one
 * and recomputes. Every operand change also recomputes, and setValue fires only on a real flip.
 * Without an operand the value is false.
 */
package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

 /**
 * Negation of a boundary observes a Boundary operand and holds the
 * negation of its value.  A negation is itself a Boundary.
 */
public final class Negation implements Boundary, JavaBean {
    /**
     * Name carried by every change event this class fires.
     */
    public static final String      BOOLEAN_VALUE_PROPERTY = "booleanValue";

	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/** The mutable operand to this negation. */
	Boundary operand;

	/** Listener to the operand, propagating changes to the negation. */
	private NegationListener childListener;

	/** The current computed negation value of this negation object. */
	private boolean value;

	/**
	 * Create a negation with no sub properties.
	 */
	public Negation() {
	}

	/**
	 * Create a negation with a sub property.
	 */
	public Negation(Boundary a) {
		// Goes through setProperty so the listener is attached and the value computed; a null
		// argument leaves the negation false with no listener.
		setProperty(a);
	}

	/**
	 * BOILERPLATE BEANS CODE
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String s, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(s, listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String s, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(s, listener);
	}

	/**
	 * Compute the value of this negation. This will be the negation of the current
	 * operand's boolean value.
	 */
	boolean computeValue() {
		// A missing operand counts as false, so a fresh Negation is false rather than true.
		if (operand != null) {
			return !operand.getBooleanValue();
		}
		// No operand: false
		return false;
	}

	/**
	 * Sets the boolean value of this negation and informs listeners
	 * only if a change occurred, since computeValue may be called
	 * many times within the same execution thread.
	 */
	void setValue(boolean newValue) {
		// Listeners hear only actual changes; after the assignment !value is the previous value.
		if (newValue != value) {
			value = newValue;
			changeSupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY, !value, value);
		}
	}

	/**
	 * Return the current value, the negation of the operand's boolean value.
	 */
	public boolean getBooleanValue() {
		return value;
	}

	/**
	 * Set the new sub operand. Listeners on this negation object will be fired accordingly
	 * if the value changes with the current sub operand being
	 * changed to the new one.
	 */
	public void setProperty(Boundary operand) {
		// General change procedure (remove and add new from listeners)
		if (operand != this.operand) {
			// Reached only for a different operand, so setting the current one again neither
			// re-registers nor fires. The listener is detached from the old operand first and is
			// discarded only when the new operand is null; otherwise it is reused.
			if (this.operand != null) {
				// Remove listener from old operand
				this.operand.removePropertyChangeListener(childListener);
				if (operand == null) {
					// ..free listener object
					childListener = null;
				}
			}
			this.operand = operand;
			if (this.operand != null) {
				// Created lazily, including after an earlier set to null released it.
				if (childListener == null) {
					// Create listener lazily
					childListener = new NegationListener();
				}
				// Add listener to new operand
				this.operand.addPropertyChangeListener(childListener);
			}
			// Set negation result
			setValue(computeValue());
		}
	}
	
	/**
	 * Get the current sub operand of the negation.
	 */
	public Boundary getProperty() {
		return operand;
	}
	
	/** Observe changes from the operand and notify listeners of the negation. */
	final class NegationListener implements PropertyChangeListener {
		/**
		 * Just set value to the negation of the new operands boolean value.
		 * @param event Property change according to new negation.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			// Re-reads the operand instead of using the event, so the value always follows the
			// operand's getBooleanValue.
			setValue(computeValue());
		}
	}

}
