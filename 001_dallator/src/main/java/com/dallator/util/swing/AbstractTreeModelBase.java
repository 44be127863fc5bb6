/*
 * Keeps the TreeModelListeners of a tree model and delivers tree events to them. A subclass builds
 * the event and calls a fire method, which hands it to the listener list with a matching
 * dispatcher. The list is created on the first non-null add.
 */
package com.dallator.util.swing;

import com.dallator.util.ListenerList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Supplies the listener half of a Swing TreeModel: subclasses implement the
 * tree structure and call the protected fire methods after changing it.
 */
public abstract class AbstractTreeModelBase implements TreeModel {

	/**
	 * Each dispatcher holds no state, so all instances share it; it casts the listener and event
	 * and calls one TreeModelListener method.
	 */
	private static final ListenerList.EventDispatcher structureChangedDispatcher = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((TreeModelListener) listener).treeStructureChanged((TreeModelEvent) event);
		}
	};

	private static final ListenerList.EventDispatcher nodesInsertedDispatcher = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((TreeModelListener) listener).treeNodesInserted((TreeModelEvent) event);
		}
	};

	private static final ListenerList.EventDispatcher nodesChangedDispatcher = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((TreeModelListener) listener).treeNodesChanged((TreeModelEvent) event);
		}
	};

	/**
	 * Stays null until a listener is added, so every method that uses it checks for null first.
	 */
	private ListenerList listeners;

	public void addTreeModelListener(TreeModelListener listener) {
		// A null listener is ignored and never reaches the list.
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	protected void fireTreeStructureChanged(TreeModelEvent event) {
		// Does nothing if no listener was ever added.
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(event, structureChangedDispatcher);
		}
	}

	protected void fireTreeNodesInserted(TreeModelEvent event) {
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(event, nodesInsertedDispatcher);
		}
	}

	protected void fireTreeNodesChanged(TreeModelEvent event) {
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(event, nodesChangedDispatcher);
		}
	}
}
