/*
 * Immutable pair of integer x and y coordinates, set once in the constructor.
 */
package com.dallator.util.swing;

public class IntPoint {
	private final int x;
	private final int y;

	public IntPoint(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}
}
