package com.dallator.util.beans;

/** 
 * A format for converting integer values to and from Strings.
 */
public interface IntegerFormat extends ViewBox {
	
	/**
	 * Format a value according to this object.
	 * @param value The value to format.
	 * @return String constructed according to the format.
	 */
	public String format(int value);

	/**
	 * Parse a value from text.
	 * @param text The present text which should be used to determine the value.
	 * @return Parsed value.
	 */
	public int parse(String text);

	/**
	 * Return the number of places of the formatted values.
	 * @return Number of places in the values.
	 */
	public int getPlaces();
	
	/**
	 * Return a scaled representation of the given value.
	 */
	public int scaleValue(int value);
}
