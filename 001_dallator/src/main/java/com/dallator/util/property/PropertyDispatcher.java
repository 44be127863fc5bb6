/*
 * Routes each property change event to the listener method for its type. The property classes pass
 * this one shared instance to ListenerList.fire.
 */
package com.dallator.util.property;

import com.dallator.util.ListenerList;

/**
 * Delivers the changes of the properties of this package to their listeners.
 */
final class PropertyDispatcher implements ListenerList.EventDispatcher {

	static final PropertyDispatcher INSTANCE = new PropertyDispatcher();

	private PropertyDispatcher() {
	}

	public void dispatch(Object listener, Object event) {
		// An event that is neither an int nor a float change is treated as a string change, so a
		// new event type needs its own branch here.
		if (event instanceof IntPropertyChange) {
			((IntPropertyListener) listener).propertyChanged((IntPropertyChange) event);
		} else if (event instanceof FloatPropertyChange) {
			((FloatPropertyListener) listener).propertyChanged((FloatPropertyChange) event);
		} else {
			((StringPropertyListener) listener).propertyChanged((StringPropertyChange) event);
		}
	}
}
