package com.dallator.util.swing.ruler;

import com.dallator.util.beans.BeanObject;

import java.awt.Graphics2D;

/**
 * Something a JRuler shows: page margins, indent markers, row and column
 * labels.  A JRuler calls paintExtension for each of its extensions and is
 * as thick as the thickest extension wants.  The "ruler" property tells when
 * the extension is added to a ruler or removed from it.
 */
public abstract class RulerExtension extends BeanObject {

	public static final String RULER_PROPERTY_NAME = "ruler";

	private JRuler ruler;

	/**
	 * Return the ruler showing this extension, or null.
	 */
	public JRuler getRuler() {
		return ruler;
	}

	/**
	 * Called by the ruler when the extension is added (ruler) or removed
	 * (null).
	 */
	void attach(JRuler ruler) {
		if (ruler != this.ruler) {
			JRuler oldRuler = this.ruler;
			this.ruler = ruler;
			firePropertyChange(RULER_PROPERTY_NAME, oldRuler, ruler);
		}
	}

	/**
	 * Return the thickness this extension needs, or a value below 1 if it
	 * needs none.
	 */
	public int getPreferredRulerSize() {
		return 0;
	}

	/**
	 * Paint the extension on the ruler's graphics.
	 */
	public abstract void paintExtension(Graphics2D g);
}
