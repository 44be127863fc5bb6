/*
 * Turns typed-character editor actions into CharTypedEvents for the registered correctors. While
 * the trigger is enabled, a KeyTypedObserver on the editor kit is told of each performed action.
 * For the default key-typed action that has an ActionEvent, and only while at least one listener
 * is registered, the observer stores the action command text and calls analyzeAndTrigger. That
 * method fires an event only for single-character text and adds the caret's dot and dot index.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.autocorrect.trigger.AbstractTrigger;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;

public class CharTypedTrigger extends AbstractTrigger {

	private class KeyTypedObserver implements ActionObserver {

		@Override
		public boolean filter(XMLAction action, ActionEvent actionEvent) {
			return false;
		}

		@Override
		public void performed(ActionPerformedEvent event) {
			// only plain typed characters are analyzed
			if (event.getAction() instanceof InlineToolkit.DefaultKeyTypedAction) {
				ActionEvent actionEvent = event.getActionEvent();
				if (actionEvent != null && hasRegisteredListener()) {
					// This field is the state the observer shares with analyzeAndTrigger, which
					// reads it without a null check, so it must be set before that call.
					typedText = actionEvent.getActionCommand();
					CharTypedTrigger.this.analyzeAndTrigger();
				}
			}
		}

	}

	private boolean enabled = false;
	private String typedText;
	private KeyTypedObserver observer = null;

	public CharTypedTrigger(XMLEditorKit editorKit) {
		super(editorKit);

		observer = new KeyTypedObserver();
	}

	@Override
	public void analyzeAndTrigger() {
		// A command with more than one character, such as "ab", fires nothing, and neither does an
		// empty one.
		if (typedText.length() == 1) {
			XMLEditorKit editorKit = getEditorKit();
			// The caret is read when the observer is notified, not when the key was pressed.
			int dotIndex = editorKit.getCaret().getDotIndex();
			BoundaryPoint dot = editorKit.getCaret().getDot();
			fireEvent(new CharTypedEvent(editorKit, typedText.charAt(0), dot, dotIndex));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The guard means repeated calls with the same value neither add the observer twice nor
		// remove it twice.
		if (enabled != this.enabled) {
			this.enabled = enabled;
			if (this.enabled) {
				getEditorKit().addActionObserver(observer);
			} else {
				getEditorKit().removeActionObserver(observer);
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

}
