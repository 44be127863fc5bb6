package com.dallator.util.textdraw;

import com.dallator.util.awt.ActionListenerSupport;

import java.awt.event.ActionEvent;

/**
 * Holds the action and the action listeners of a popup or list that is no
 * button, and fires action events to them.
 *
 * @see ActionListenerSupport
 */
public class ActionDispatcher extends ActionListenerSupport {

	public ActionDispatcher() {
	}

	/**
	 * Fire an action event from the source with the action's command key as
	 * command.
	 */
	public void fireActionPerformed(Object source) {
		fireActionEvent(source);
	}

	/**
	 * Fire an action event from the source with the given command.
	 */
	public void fireActionPerformed(Object source, String command) {
		fireActionEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
	}
}
