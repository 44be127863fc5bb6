package com.dallator.util.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps the selection of a button (check box, toggle button, check box menu
 * item) in step with a Boolean value of an action.  The button is selected
 * while the value is Boolean.TRUE.  A click toggles the button on its own;
 * after the click the button takes the action's value again, so it shows the
 * state the action arrived at rather than the toggled one.
 */
public class SelectedPropertySynchronizer {

	private final Action action;
	private final String propertyName;
	private final AbstractButton button;
	private final Listener listener = new Listener();

	public SelectedPropertySynchronizer(Action action, String propertyName, AbstractButton button) {
		this.action = action;
		this.propertyName = propertyName;
		this.button = button;
		if (action != null && button != null) {
			action.addPropertyChangeListener(listener);
			button.addActionListener(listener);
			update();
		}
	}

	/**
	 * Set the button's selection from the action's value.
	 */
	void update() {
		boolean selected = Boolean.TRUE.equals(action.getValue(propertyName));
		if (button.isSelected() != selected) {
			button.setSelected(selected);
		}
	}

	final class Listener implements PropertyChangeListener, ActionListener {
		public void propertyChange(PropertyChangeEvent event) {
			if (propertyName.equals(event.getPropertyName())) {
				update();
			}
		}

		public void actionPerformed(ActionEvent event) {
			update();
		}
	}
}
