package com.dallator.util.action;

import com.dallator.util.ListenerList;
import com.dallator.util.MapIterator;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import javax.swing.Action;

/**
 * A pool of actions by id, kept in the order they were first put.  Listeners
 * are told of every action added, replaced or removed, and pooled actions can
 * be invoked by id.
 */
public class ActionPool {

	/** The ids in the order the actions were put. */
	private final ArrayList ids = new ArrayList();

	/** Maps each id to its action. */
	private final HashMap actions = new HashMap();

	private ListenerList listeners;

	public ActionPool() {
	}

	public void addActionPoolListener(ActionPoolListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Put an action under the given id.  An action already held under the id
	 * is replaced; a null action removes the id.
	 */
	public void putAction(String id, Action action) {
		if (action == null) {
			removeAction(id);
			return;
		}
		Action oldAction = (Action) actions.put(id, action);
		if (oldAction == null) {
			ids.add(id);
			fire(new ActionPoolEvent(this, null, action), ADDED);
		} else if (oldAction != action) {
			fire(new ActionPoolEvent(this, oldAction, action), REPLACED);
		}
	}

	/**
	 * Remove the action held under the given id, if any.
	 */
	public void removeAction(String id) {
		Action oldAction = (Action) actions.remove(id);
		if (oldAction != null) {
			ids.remove(id);
			fire(new ActionPoolEvent(this, oldAction, null), REMOVED);
		}
	}

	/**
	 * Return the action held under the id, or null.
	 */
	public Action getAction(String id) {
		return (Action) actions.get(id);
	}

	/**
	 * Return the action at the given position of the put order.
	 */
	public Action getAction(int index) {
		return (Action) actions.get(ids.get(index));
	}

	public int getActionCount() {
		return ids.size();
	}

	public String[] getActionIds() {
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/**
	 * Perform the action held under the id with the id as action command, if
	 * the action exists and is enabled.
	 */
	public void invokeAction(String id, Object source) {
		invokeAction(id, id, source);
	}

	/**
	 * Perform the action held under the id with the given action command, if
	 * the action exists and is enabled.
	 */
	public void invokeAction(String id, String command, Object source) {
		Action action = getAction(id);
		if (action != null && action.isEnabled()) {
			action.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
		}
	}

	/**
	 * Return an iterator over the pool in put order: next returns the id,
	 * getValue the action.
	 */
	public MapIterator iterator() {
		return new PoolIterator();
	}

	private void fire(ActionPoolEvent event, ListenerList.EventDispatcher dispatcher) {
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(event, dispatcher);
		}
	}

	private static final ListenerList.EventDispatcher ADDED = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((ActionPoolListener) listener).actionAdded((ActionPoolEvent) event);
		}
	};

	private static final ListenerList.EventDispatcher REPLACED = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((ActionPoolListener) listener).actionReplaced((ActionPoolEvent) event);
		}
	};

	private static final ListenerList.EventDispatcher REMOVED = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((ActionPoolListener) listener).actionRemoved((ActionPoolEvent) event);
		}
	};

	/**
	 * Iterates over a copy of the ids, so actions may be put or removed while
	 * iterating; remove takes the current action out of the pool.
	 */
	final class PoolIterator implements MapIterator {
		private final Object[] keys = ids.toArray();
		private int index = -1;

		public boolean hasNext() {
			return index + 1 < keys.length;
		}

		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return keys[++index];
		}

		public Object getValue() {
			if (index < 0) {
				throw new IllegalStateException();
			}
			return actions.get(keys[index]);
		}

		public void remove() {
			if (index < 0) {
				throw new IllegalStateException();
			}
			removeAction((String) keys[index]);
		}
	}
}
