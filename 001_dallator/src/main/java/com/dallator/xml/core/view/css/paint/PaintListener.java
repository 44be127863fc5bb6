/*
 * Declares hooks that receive a box and its Graphics2D around painting, plus a choice among three
 * pass-down modes.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

public interface PaintListener {
	public enum PassDownType {
		ALL,
		BOOKMARKS_ENABLED,
		NONE,
	}

	void prePaint(BoxView box, Graphics2D g);
	void postPaint(BoxView box, Graphics2D g);
	
	PassDownType getPassedDown();
}
