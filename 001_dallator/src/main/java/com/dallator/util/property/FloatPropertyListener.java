package com.dallator.util.property;

import java.util.EventListener;

/**
 * Observer of the value of a FloatProperty.
 */
public interface FloatPropertyListener extends EventListener {

	/**
	 * Called after the value of the property changed.
	 */
	public void propertyChanged(FloatPropertyChange change);
}
