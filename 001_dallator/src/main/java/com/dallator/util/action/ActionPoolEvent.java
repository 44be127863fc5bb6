package com.dallator.util.action;

import java.util.EventObject;

import javax.swing.Action;

/**
 * Reports a change of an ActionPool: the action an id held before (null if
 * it was added) and the action it holds now (null if it was removed).
 */
public class ActionPoolEvent extends EventObject {

	private final Action oldAction;
	private final Action newAction;

	public ActionPoolEvent(ActionPool source, Action oldAction, Action newAction) {
		super(source);
		this.oldAction = oldAction;
		this.newAction = newAction;
	}

	public Action getOldAction() {
		return oldAction;
	}

	public Action getNewAction() {
		return newAction;
	}
}
