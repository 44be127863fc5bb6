package com.dallator.util.action;

import java.util.EventObject;

import javax.swing.Action;

/**
 * Reports a change of an ActionPool: the id concerned, the action it held
 * before (null if it was added) and the action it holds now (null if it was
 * removed).
 */
public class ActionPoolEvent extends EventObject {

	private final String id;
	private final Action oldAction;
	private final Action newAction;

	public ActionPoolEvent(ActionPool source, String id, Action oldAction, Action newAction) {
		super(source);
		this.id = id;
		this.oldAction = oldAction;
		this.newAction = newAction;
	}

	public String getId() {
		return id;
	}

	public Action getOldAction() {
		return oldAction;
	}

	public Action getNewAction() {
		return newAction;
	}
}
