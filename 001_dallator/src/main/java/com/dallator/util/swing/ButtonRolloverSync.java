/*
 * Mirrors the rollover state between two buttons. Each button gets a ChangeListener that copies
 * its own model's rollover flag onto the other button's model, so hovering over either one
 * highlights both.
 */
package com.dallator.util.swing;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ButtonRolloverSync {
	private static class RolloverListener implements ChangeListener {
		private AbstractButton target;

		public RolloverListener(final AbstractButton target) {
			this.target = target;
		}

		public void stateChanged(final ChangeEvent event) {
			target.getModel().setRollover(((AbstractButton) event.getSource()).getModel().isRollover());
		}
	}

	public ButtonRolloverSync(final AbstractButton button1, final AbstractButton button2) {
		button1.addChangeListener(new RolloverListener(button2));
		button2.addChangeListener(new RolloverListener(button1));
	}
}
