/*
 * Supplies the listener half of a Swing ListModel: subclasses implement getSize and getElementAt
 * and call the protected fire methods after changing their data. Listeners live in a ListenerList
 * that is created on the first add. Each fire method builds one ListDataEvent with this model as
 * source and passes it to ListenerList.fire together with one of three shared dispatchers. Each
 * dispatcher casts the listener and the event back and calls the matching ListDataListener method.
 */
package com.dallator.util.swing;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import com.dallator.util.ListenerList;

/**
 * Abstract because the ListModel methods getSize and getElementAt are left to subclasses.
 */
public abstract class ListDataModel implements ListModel {

	/**
	 * The dispatchers hold no state, so one instance of each is shared by every model.
	 */
	private static final IntervalAddedDispatcher addedNotifier = new IntervalAddedDispatcher();
	private static final IntervalRemovedDispatcher removedNotifier = new IntervalRemovedDispatcher();
	private static final ContentsChangedDispatcher changedNotifier = new ContentsChangedDispatcher();

	/**
	 * Stays null until the first non-null listener is added, so every reader checks for null
	 * first.
	 */
	private ListenerList listeners;

	/**
	 * Add a listener to the list that's notified each time a change to the data
	 * model occurs.
	 * @param listener the ListDataListener
	 */
	public void addListDataListener(final ListDataListener listener) {
		// A null listener is ignored, so it never causes the list to be created.
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Remove a listener from the list that's notified each time a change to the
	 * data model occurs.
	 * @param listener the ListDataListener
	 */
	public void removeListDataListener(final ListDataListener listener) {
		// Removing before any add does nothing; what happens for a listener that was never added
		// is up to ListenerList.
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	public boolean hasListeners() {
		return listeners != null && listeners.hasListeners();
	}
	
	/**
	 * Notify listeners that entries have been inserted into the data model.
	 * @param index0 the first index to be changed
	 * @param index1 the last index to be changed
	 * @see javax.swing.event.ListDataEvent
	 * @see javax.swing.event.ListDataEvent#INTERVAL_ADDED
	 */
	protected final void fireIntervalAdded(final int index0, final int index1) {
		// Without listeners no ListDataEvent is allocated, so subclasses may call this freely,
		// even once per inserted row.
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1), addedNotifier);
		}
	}

	/**
	 * Notify listeners that entries have been removed from the data model.
	 * @param index0 the first index to be changed
	 * @param index1 the last index to be changed
	 * @see javax.swing.event.ListDataEvent
	 * @see javax.swing.event.ListDataEvent#INTERVAL_REMOVED
	 */
	protected final void fireIntervalRemoved(final int index0, final int index1) {
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1), removedNotifier);
		}
	}

	/**
	 * Notify listeners that entries in the model have changed.
	 * @param index0 the first index to be changed
	 * @param index1 the last index to be changed
	 * @see javax.swing.event.ListDataEvent
	 * @see javax.swing.event.ListDataEvent#CONTENTS_CHANGED
	 */
	protected final void fireContentsChanged(final int index0, final int index1) {
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index0, index1), changedNotifier);
		}
	}
	
	/**
	 * The casts hold because this class only ever passes ListDataListener objects and
	 * ListDataEvent objects through the list.
	 */
	static final class IntervalAddedDispatcher implements ListenerList.EventDispatcher {
		public void dispatch(final Object listener, final Object event) {
			((ListDataListener) listener).intervalAdded((ListDataEvent) event);
		}
	}

	static final class IntervalRemovedDispatcher implements ListenerList.EventDispatcher {
		public void dispatch(final Object listener, final Object event) {
			((ListDataListener) listener).intervalRemoved((ListDataEvent) event);
		}
	}

	static final class ContentsChangedDispatcher implements ListenerList.EventDispatcher {
	
		public void dispatch(final Object listener, final Object event) {
			((ListDataListener) listener).contentsChanged((ListDataEvent) event);
		}
	}
}
