package com.dallator.canvas.impl;

import java.awt.Rectangle;

/**
 * Notified by the canvas when its pixels change or a region should be scrolled into view.
 */
public interface CanvasListener {
	void bitmapChanged();
	void scrollRectToVisible(final Rectangle rect);
}
