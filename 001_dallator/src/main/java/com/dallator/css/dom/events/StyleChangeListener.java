/*
 * Receives the changes of a style sheet object tree. Listeners are registered on any node of the
 * tree (a style sheet list, a sheet, a rule or a declaration) and hear the changes of that node and
 * of everything below it, because AbstractCSSNode passes each event up through the ancestors.
 */
package com.dallator.css.dom.events;

import java.util.EventListener;

/**
 * Listener for changes of CSS object model nodes.
 */
public interface StyleChangeListener extends EventListener {

	/**
	 * Called after a node of the observed tree has changed.
	 * 
	 * @param event
	 *            describes the changed node and the kind of change
	 */
	public void styleChanged(StyleChangeEvent event);
}
