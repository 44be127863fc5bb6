package com.dallator.util.textdraw;

import java.awt.Graphics2D;

/**
 * A graphics context that wraps another one, for instance to draw text its
 * own way.
 */
public interface TextDrawGraphics {

	/**
	 * Return the wrapped graphics context.
	 */
	public Graphics2D unwrap();
}
