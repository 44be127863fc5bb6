package com.dallator.util.swing;

import javax.swing.event.ListDataEvent;

/**
 * A ListDataEvent that also carries the values the changed or removed
 * interval held before the change, so listeners can still reach elements
 * that are gone from the list.
 */
public class ListDataEventExt extends ListDataEvent {

	/** The old values of the interval, the first one at index0. */
	private final Object[] oldValues;

	/**
	 * @param oldValues the values at index0 to index1 before the change
	 */
	public ListDataEventExt(Object source, int type, int index0, int index1, Object[] oldValues) {
		super(source, type, index0, index1);
		this.oldValues = oldValues;
	}

	/**
	 * Return the value the list held at the index before the change, or null
	 * if the index lies outside the interval.
	 */
	public Object getOldValue(int index) {
		int i = index - getIndex0();
		if (oldValues != null && i >= 0 && i < oldValues.length) {
			return oldValues[i];
		}
		return null;
	}
}
