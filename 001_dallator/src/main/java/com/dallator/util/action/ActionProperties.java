package com.dallator.util.action;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Binds components to the values of actions.
 *
 * @see ActionToolkit
 */
public class ActionProperties {

	private ActionProperties() {
	}

	/**
	 * Keep the selection of the button in step with the Boolean value
	 * <code>propertyName</code> of the action.
	 */
	public static SelectedPropertySynchronizer bind(Action action, String propertyName, AbstractButton button) {
		return ActionToolkit.synchronize(action, propertyName, button);
	}
}
