package com.dallator.util.property;

import java.util.EventListener;

/**
 * Observer of the value of a IntProperty.
 */
public interface IntPropertyListener extends EventListener {

	/**
	 * Called after the value of the property changed.
	 */
	public void propertyChanged(IntPropertyChange change);
}
