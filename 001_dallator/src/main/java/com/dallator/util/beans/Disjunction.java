/*
 * Keeps the OR of a list of Boundary operands and republishes it as an observable booleanValue. A
 * single DisjunctionListener is attached to every operand, and each operand change recomputes
 * anyTrue. setValue notifies listeners only when the cached result actually flips. Adding or
 * removing an operand updates the list, the listener registration and the value together. A
 * disjunction with no operands is false.
 */
package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Or boundary (Disjunction) combines boolean boundaries in an ORed fashion.
 * An instance of Disjunction is observable: listeners are notified when the
 * value of the disjunction changes.
 */
public class Disjunction implements Boundary, JavaBean {
    /**
     * Name carried by every change event this class fires.
     */
    public static final String      BOOLEAN_VALUE_PROPERTY = "booleanValue";

	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/** List of sub properties of this disjunction. */
	private ArrayList					properties;

	/** Observer of sub boundary set. */
	private DisjunctionListener		childListener;

	/**
	 * TRUE if the disjunction holds.  FALSE if no properties held by this
	 * disjunction hold TRUE at this time .
	 */
	private boolean value;

	/**
	 * Create a disjunction with no properties.
	 */
	public Disjunction() {
	}

	/**
	 * Create a disjunction with an initial property.
	 */
	public Disjunction(Boundary a) {
		addProperty(a);
	}

	/**
	 * Create a disjunction with two sub boundaries.
	 */
	public Disjunction(Boundary a, Boundary b) {
		addProperty(a);
		addProperty(b);
	}

	/**
	 * Create a disjunction with three sub boundaries.
	 */
	public Disjunction(Boundary a, Boundary b, Boundary c) {
		addProperty(a);
		addProperty(b);
		addProperty(c);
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
	 * Compute if the disjunction is currently true (when any member of the set of
	 * properties is true).
	 *
	 * We optimize the evaluation process by returning early if any true property
	 * is discovered.
	 */
   final boolean anyTrue() {
		// Stops at the first true operand, so false, true, false returns true after two reads. No
		// operands, or all false, gives false.
		if (properties != null) {
			for (int i = 0, n = properties.size(); i < n; i++) {
				if (((Boundary) properties.get(i)).getBooleanValue()) {
					// At least one case of true -- must be true
					return true;
				}
			}
		}
		// No true property... no truth.
		return false;
	}

	/**
	 * Sets the boolean value of this disjunction and informs listeners
	 * only if a change occurred, since anyTrue may be evaluated
	 * many times within the same execution thread.
	 */
   final void setValue(boolean newValue) {
		// Only a real flip reaches listeners; the old value passed is !newValue, since the stored
		// value has just changed.
		if (newValue != value) {
			value = newValue;
			changeSupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY, !value, value);
		}
	}

	/**
	 * Return the current ORed boolean value of this disjunction.
	 */
	public final boolean getBooleanValue() {
		return value;
	}
	
	/**
	 * Add the sub boundary to the disjunction.
	 */
	public final void addProperty(Boundary a) {
		// A null operand is ignored; the same Boundary added twice occupies two list entries.
		if (a != null) {
			// Add listener to new property
			if (childListener == null) {
				// One listener instance serves all operands and is kept so the remove call can
				// hand back the exact object that was added.
				childListener = new DisjunctionListener();
			}
			a.addPropertyChangeListener(childListener);
			// Add property to list
			if (properties == null) {
				properties = new ArrayList(4);
			}
			// The listener is attached before the operand is listed, and the recomputation that
			// follows means adding a true operand to a false disjunction fires immediately.
			properties.add(a);
			// Set disjunction result
			setValue(anyTrue());
		}
	}
	
	/**
	 * Remove the given property from the ORing disjunction.
	 */
	public final void removeProperty(Boundary a) {
		// Runs only when there is a list; removing an operand that was never added leaves the list
		// unchanged but still recomputes.
		if (a != null && properties != null) {
			// Remove listener from old property
			a.removePropertyChangeListener(childListener);
			// Remove property from list
			properties.remove(a);
			// If this set is empty
			if (properties.isEmpty()) {
				// ..free list, listener objects
				properties = null;
				// Dropping list and listener returns the object to its empty state, where anyTrue
				// is false; a later addProperty recreates them.
				childListener = null;
			}
			// Set disjunction result
			setValue(anyTrue());
		}
	}
	
	/**
	 * Query the number of sub properties of this disjunction.
	 */
	public final int getPropertyCount() {
		if (properties != null) {
			return properties.size();
		}
		return 0;
	}

	/**
	 * Inner class so it can reach the enclosing anyTrue and setValue; the event's values are
	 * ignored and the whole list is re-read.
	 */
	final class DisjunctionListener implements PropertyChangeListener {
		/**
		 * Just set value to the disjunction of all sub boolean values.
		 * @param event PropertyChangeEvent describing changed combined property.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			setValue(anyTrue());
		}
	}

}
