package com.dallator.util.action;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.text.JTextComponent;

/**
 * Static helpers binding components to action values.
 */
public class ActionToolkit {

	private ActionToolkit() {
	}

	/**
	 * Keep the selection of the button in step with the Boolean value
	 * <code>propertyName</code> of the action.
	 */
	public static SelectedPropertySynchronizer synchronize(Action action, String propertyName, AbstractButton button) {
		return new SelectedPropertySynchronizer(action, propertyName, button);
	}

	/**
	 * Keep the text of the component in step with the String value
	 * <code>propertyName</code> of the action.
	 */
	public static TextPropertySynchronizer synchronize(Action action, String propertyName, JTextComponent textComponent) {
		return new TextPropertySynchronizer(action, propertyName, textComponent);
	}
}
