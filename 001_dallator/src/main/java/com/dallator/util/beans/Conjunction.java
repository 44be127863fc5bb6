/*
 * Keeps the AND of a list of Boundary operands and republishes it as an observable booleanValue.
 * One shared ConjunctionListener is registered on every operand, and any change from an operand
 * makes it recompute allTrue. setValue fires only when the cached result flips. addProperty and
 * removeProperty keep the list and the listener registrations in step and recompute at once. A
 * conjunction with no operands is false.
 */
package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * And boundary (Conjunction) combines boolean boundaries in an ANDed fashion.
 * An instance of Conjunction is observable: listeners are notified when the
 * value of the conjunction changes.
 */
public class Conjunction implements Boundary, JavaBean {
    /**
     * Name carried by every change event this class fires.
     */
    public static final String      BOOLEAN_VALUE_PROPERTY = "booleanValue";

	private final ChangeEventSupport changeSupport = new ChangeEventSupport(this);

	/** List of sub properties of this conjunction. */
	private ArrayList					properties;

	/** Observer of sub boundary set. */
	private ConjunctionListener		childListener;

	/**
	 * TRUE if the conjunction holds.  FALSE if there are no properties or
	 * any property held by this conjunction is FALSE at this time.
	 */
	private boolean value;

	/**
	 * Create a conjunction with no properties.
	 */
	public Conjunction() {
	}

	/**
	 * Create a conjunction with an initial property.
	 */
	public Conjunction(Boundary a) {
		addProperty(a);
	}

	/**
	 * Create a conjunction with two sub boundaries.
	 */
	public Conjunction(Boundary a, Boundary b) {
		addProperty(a);
		addProperty(b);
	}

	/**
	 * Create a conjunction with three sub boundaries.
	 */
	public Conjunction(Boundary a, Boundary b, Boundary c) {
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
	 * Compute if the conjunction is currently true (if all given properties
	 * are true).
	 */
   final boolean allTrue() {
		// Reads operands in list order and stops at the first false one, so operands true, false,
		// true give false after two reads. A null list means no operands and gives false.
		if (properties != null) {
			for (int i = 0, n = properties.size(); i < n; i++) {
				if (!((Boundary) properties.get(i)).getBooleanValue()) {
					// Once a property is false the computation is over --
					// this must be false.
					return false;
				}
			}
			// Not one case of false -- must be true
			return true;
		}
		// No properties... no truth.
		return false;
	}

	/**
	 * Sets the boolean value of this conjunction and informs listeners
	 * only if a change occurred, since allTrue may be evaluated
	 * many times within the same execution thread.
	 */
   final void setValue(boolean e) {
		// Comparing with the cached value keeps listeners from hearing repeated recomputations
		// that changed nothing; the old value sent is !value after the assignment.
		if (e != value) {
			value = e;
			changeSupport.firePropertyChange(BOOLEAN_VALUE_PROPERTY, !value, value);
		}
	}

	/**
	 * Return the current ANDed boolean value of this conjunction.
	 */
	public final boolean getBooleanValue() {
		return value;
	}
	
	/**
	 * Add the sub boundary to the conjunction.
	 */
	public final void addProperty(Boundary a) {
		// Null operands are ignored. Adding the same Boundary twice stores it twice in the list.
		if (a != null) {
			// Add listener to new property
			if (childListener == null) {
				// Created lazily and shared by all operands, so removeProperty can pass the same
				// instance that was registered.
				childListener = new ConjunctionListener();
			}
			a.addPropertyChangeListener(childListener);
			// Add property to list
			if (properties == null) {
				properties = new ArrayList(4);
			}
			// The operand is listened to before it joins the list, and the value is recomputed
			// right after. Adding a false operand to a true conjunction therefore fires a change
			// at once.
			properties.add(a);
			// Set conjunction result
			setValue(allTrue());
		}
	}
	
	/**
	 * Remove the given property from the ANDing conjunction.
	 */
	public final void removeProperty(Boundary a) {
		// Requires a non-null operand and an existing list; a Boundary that was never added is
		// still sent the listener removal, the list stays the same and the value is recomputed
		// anyway.
		if (a != null && properties != null) {
			// Remove listener from old property
			a.removePropertyChangeListener(childListener);
			// Remove property from list
			properties.remove(a);
			// If this set is empty
			if (properties.isEmpty()) {
				// ..free list, listener objects
				properties = null;
				// With the last operand gone, both list and listener are dropped, so a null
				// properties again marks the empty state that allTrue maps to false; the next
				// addProperty recreates both.
				childListener = null;
			}
			// Set conjunction result
			setValue(allTrue());
		}
	}
	
	/**
	 * Query the number of sub properties of this conjunction.
	 */
	public final int getPropertyCount() {
		if (properties != null) {
			return properties.size();
		}
		return 0;
	}

	/**
	 * Inner class so it can call the enclosing allTrue and setValue; it ignores the event's
	 * contents and always recomputes over every operand.
	 */
	final class ConjunctionListener implements PropertyChangeListener {
		/**
		 * Just set value to the conjunction of all sub boolean values.
		 * @param event PropertyChangeEvent describing changed combined property.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			setValue(allTrue());
		}
	}

}
