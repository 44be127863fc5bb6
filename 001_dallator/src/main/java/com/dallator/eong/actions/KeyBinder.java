package com.dallator.eong.actions;

import com.dallator.eong.Editor;
import com.dallator.eong.util.KeyboardShortcuts;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds actions to the keystrokes of a component. The keystroke of an action is the shortcut
 * configured for its name (see {@link KeyboardShortcuts}) or, without one, the action's own
 * accelerator; an action with neither is only put in the action map. The level is the condition
 * of the input map used, as in {@link JComponent#getInputMap(int)}: 0 while the component has the
 * focus (the default), 1 while it holds the focused component, 2 while it is in the focused
 * window.
 */
public class KeyBinder {

	private final JComponent component;
	private final Editor editor;
	private int level = JComponent.WHEN_FOCUSED;

	public KeyBinder(JComponent component, Editor editor) {
		this.component = component;
		this.editor = editor;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Binds the action under the given name.
	 */
	public void bind(String name, Action action) {
		bindAction(name, action);
	}

	/**
	 * Binds the action under the given name: it goes into the component's action map and its
	 * keystroke, if it has one, into the input map of the binder's level.
	 */
	public void bindAction(String name, Action action) {
		component.getActionMap().put(name, action);
		KeyStroke keyStroke = getKeyStroke(name, action);
		if (keyStroke != null) {
			component.getInputMap(level).put(keyStroke, name);
		}
	}

	/**
	 * Removes the binding of the action made under the given name. The action map entry is only
	 * removed while it still holds that action.
	 */
	public void unbindAction(String name, Action action) {
		if (component.getActionMap().get(name) == action) {
			component.getActionMap().remove(name);
		}
		InputMap inputMap = component.getInputMap(level);
		KeyStroke[] keys = inputMap.keys();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				if (name.equals(inputMap.get(keys[i]))) {
					inputMap.remove(keys[i]);
				}
			}
		}
	}

	private KeyStroke getKeyStroke(String name, Action action) {
		KeyStroke keyStroke = KeyboardShortcuts.getKeyStroke(name, editor);
		if (keyStroke == null && action != null) {
			Object accelerator = action.getValue(Action.ACCELERATOR_KEY);
			if (accelerator instanceof KeyStroke) {
				keyStroke = (KeyStroke) accelerator;
			}
		}
		return keyStroke;
	}
}
