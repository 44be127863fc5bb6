package com.dallator.util.action;

import java.util.EventListener;

/**
 * Observer of the actions added to, replaced in and removed from an
 * ActionPool.
 */
public interface ActionPoolListener extends EventListener {

	public void actionAdded(ActionPoolEvent event);

	public void actionReplaced(ActionPoolEvent event);

	public void actionRemoved(ActionPoolEvent event);
}
