package com.dallator.util.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Keeps the text of a text component in step with a String value of an
 * action; a null value shows as empty text.  For a text field the text is
 * set from the action again after the field has fired its action, so an
 * entry the action did not take is replaced by the action's value.
 */
public class TextPropertySynchronizer {

	private final Action action;
	private final String propertyName;
	private final JTextComponent textComponent;
	private final Listener listener = new Listener();

	public TextPropertySynchronizer(Action action, String propertyName, JTextComponent textComponent) {
		this.action = action;
		this.propertyName = propertyName;
		this.textComponent = textComponent;
		if (action != null && textComponent != null) {
			action.addPropertyChangeListener(listener);
			if (textComponent instanceof JTextField) {
				((JTextField) textComponent).addActionListener(listener);
			}
			update();
		}
	}

	/**
	 * Set the component's text from the action's value, if it differs.
	 */
	void update() {
		Object value = action.getValue(propertyName);
		String text = value != null ? value.toString() : "";
		if (!text.equals(textComponent.getText())) {
			textComponent.setText(text);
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
