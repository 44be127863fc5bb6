package com.dallator.util.swing;

/**
 * A JComponent with scroll support: see ScrollableComponent.
 */
public class JComponentExt extends ScrollableComponent {

	public JComponentExt() {
	}
}
