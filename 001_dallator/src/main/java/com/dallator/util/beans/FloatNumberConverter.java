package com.dallator.util.beans;

/**
 * Converts float values to and from Strings as FloatFormat does:
 * (value + offset) * base, optionally rounded, followed by the suffix.
 *
 * @see FloatFormat
 */
public class FloatNumberConverter extends FloatFormat {

	public FloatNumberConverter() {
	}

	/**
	 * Set the factor by which values are multiplied before they are rendered.
	 */
	public void setBase(float base) {
		setScale(base);
	}

	public void setRoundValue(boolean roundValue) {
		setRounded(roundValue);
	}

	public String floatToString(float value) {
		return format(value);
	}

	/**
	 * Parse a value, returning the default value if the text is unparsable.
	 */
	public float stringToFloat(String text) {
		return parse(text);
	}
}
