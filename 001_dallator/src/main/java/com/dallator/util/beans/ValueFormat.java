package com.dallator.util.beans;

/**
 * A format for converting float values to and from Strings.
 *
 * @see FloatFormat
 */
public interface ValueFormat {

	/**
	 * Format a value according to this object.
	 * @param value The value to format.
	 * @return String constructed according to the format.
	 */
	public String format(float value);

	/**
	 * Parse a value from text.
	 * @param text The present text which should be used to determine the value.
	 * @return Parsed value.
	 */
	public float parse(String text);
}
