package com.dallator.util.awt;

import java.awt.Graphics;

/**
 * Something that paints itself on a graphics context.
 */
public interface Paintable {

	public void paint(Graphics graphics);
}
