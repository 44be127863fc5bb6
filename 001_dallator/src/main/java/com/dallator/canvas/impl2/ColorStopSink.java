package com.dallator.canvas.impl2;

/**
 * Represents an object that accepts color stops.
 */
public interface ColorStopSink {
	/**
	 * Adds a new color stop.
	 * 
	 * @param offset The offset.
	 * @param color  The color.
	 */
	public void addStop(double offset, String color);
}
