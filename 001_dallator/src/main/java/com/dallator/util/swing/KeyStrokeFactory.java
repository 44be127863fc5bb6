package com.dallator.util.swing;

/**
 * The key strokes of the editing commands and the scrolling helpers under
 * the name the older code uses; see SwingToolkit.
 */
public class KeyStrokeFactory extends SwingToolkit {

	private KeyStrokeFactory() {
	}
}
