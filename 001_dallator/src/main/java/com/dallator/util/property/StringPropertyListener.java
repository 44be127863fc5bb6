package com.dallator.util.property;

import java.util.EventListener;

/**
 * Observer of the value of a StringProperty.
 */
public interface StringPropertyListener extends EventListener {

	/**
	 * Called after the value of the property changed.
	 */
	public void propertyChanged(StringPropertyChange change);
}
