package com.dallator.util.awt;

import com.dallator.util.ListenerList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * Gives a component that is no button an action and action listeners: a
 * fired action event goes to the action, if it is enabled, and then to each
 * listener.
 */
public class ActionListenerSupport {

	private static final ListenerList.EventDispatcher DISPATCHER = new ListenerList.EventDispatcher() {
		public void dispatch(Object listener, Object event) {
			((ActionListener) listener).actionPerformed((ActionEvent) event);
		}
	};

	private Action action;
	private ListenerList listeners;

	public ActionListenerSupport() {
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public void addActionListener(ActionListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ListenerList();
			}
			listeners.add(listener);
		}
	}

	public void removeActionListener(ActionListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Fire an action event from the given source; its command is the
	 * action's command key, if any.
	 */
	public void fireActionEvent(Object source) {
		String command = null;
		if (action != null) {
			Object value = action.getValue(Action.ACTION_COMMAND_KEY);
			if (value instanceof String) {
				command = (String) value;
			}
		}
		fireActionEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
	}

	/**
	 * Pass the event to the action, if it is enabled, and to the listeners.
	 */
	public void fireActionEvent(ActionEvent event) {
		if (action != null && action.isEnabled()) {
			action.actionPerformed(event);
		}
		if (listeners != null && listeners.hasListeners()) {
			listeners.fire(event, DISPATCHER);
		}
	}
}
