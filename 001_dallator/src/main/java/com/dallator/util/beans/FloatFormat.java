/*
 * Renders a float as (value + offset) * scale, optionally rounded, followed by the suffix. parse
 * strips the suffix and undoes the scale first and then the offset. Empty or unreadable text
 * yields defaultValue. format reuses one StringBuffer held by the instance.
 */
package com.dallator.util.beans;

import com.dallator.util.TextSearch;

/**
 * FloatFormat formats and parses Strings representing float values.
 * Its attributes are:<br>
 *
 * - an offset added to all values before scaling.<br>
 * - a scale factor by which all values are multiplied before being rendered.<br>
 * - a rounding flag.<br>
 * - a suffix string which will be appended to the value.<br>
 *
 * (value + offset) * scale &lt;suffix&gt;
 *
 * @see ValueFormat
 */
public class FloatFormat implements ValueFormat {
	/** A parsed number is counted down by that number. */
	private float offset;

	/** A parsed number is divided by that number. */
	private float scale = 1.0f;

	/** Attribute holding the value if true will be rounded mathematically. */
	private boolean rounded;

	/** Default value if float yet unparsed. */
	private float defaultValue;

	/** The suffix string with which the number displays will be appended. */
	private String suffix;
	
	/** Buffer to hold the created Strings. */
	private StringBuffer buffer;
	

	/**
	 * Create a scale format with no multiplier.
	 */
	public FloatFormat() {
	}

	/**
	 * Set the offset added to values before scaling.  Can be any
	 * positive, negative or even zero number.  The value may at any time be
	 * retrieved by calling the getOffset method.
	 *
	 * @param newOffset
	 */
	public void setOffset(float newOffset) {
		offset = newOffset;
	}

	/**
	 * Get the offset.  The value defaults to zero.
	 *
	 * @return The offset to all numbers.  Any positive, negative or even zero number.
	 */
	public float getOffset() {
		return offset;
	}

	/**
	 * Set scale factor.  Can be any positive, negative or even zero number.
	 * The value may at any time be retrieved by calling the getScale method.
	 *
	 * @param scale
	 */
	public void setScale(float scale) {
		// A scale of 0 makes every formatted value 0, and parse then divides by zero, which gives
		// an infinite or NaN float rather than an exception.
		this.scale = scale;
	}

	/**
	 * Get multiplication factor by which all values shall be multiplied
	 * before the formatted text of the value is rendered.  The value is
	 * 1 by default.
	 *
	 * @return The scale factor.
	 */
	public float getScale() {
		return scale;
	}


	/**
	 * Set the formatter to round after scaling and offset adding, if
	 * true.
	 * @param newRounded The new value of the rounded attribute.
	 */
	public void setRounded(boolean newRounded) {
		// Rounding happens after offset and scale, and the output then shows an integer with no
		// decimal part.
		rounded = newRounded;
	}
	
	
	/** Whether formatted values are rounded. */
	public boolean isRounded() {
		return rounded;
	}
	

	/**
	 * Set the suffix string to append after the number if formatting.
	 * Eg.: "1 %".
	 *
	 * @param newSuffix
	 */
	public void setSuffix(String newSuffix) {
		suffix = newSuffix;
	}

	/**
	 * Get the suffix string suffixed after the number if formatting.
	 * Eg.: "1 %".
	 */
	public String getSuffix() {
		return suffix;
	}


	/** Set the value returned if a text is unparsable. */
	public void setDefaultValue(float newDefaultValue) {
		defaultValue = newDefaultValue;
	}
	

	/** Get the value returned if the format can't be parsed. */
	public float getDefaultValue() {
		return defaultValue;
	}


	/**
	 * Format the value adding the offset, applying the scale factor
	 * and appending the suffix String.
	 * 
	 * @param value The value of the data element.
	 */
	public String format(float value) {
		// Check buffer
		if (buffer == null) {
			// Created on first use and cleared on later calls; each result is a separate String,
			// so reuse does not alter earlier results.
			buffer = new StringBuffer();
		} else {
			// Reset buffer
			buffer.setLength(0);
		}
		
		// Offset and scale the value
		float scaledValue = (value + offset) * scale;
		
		// Round if appropriate
		if (rounded) {
			// Format and append the rounded value of the scaled float
			buffer.append(Math.round(scaledValue));
		} else {
			// Just append the scaled value
			buffer.append(scaledValue);
		}
		
		// Add suffix to label string
		if (suffix != null) {
			// Example: value 0.5, offset 0, scale 100 and suffix " %" give "50.0 %", or "50 %"
			// when rounded, because Math.round of a float yields an int.
			buffer.append(suffix);
		}
		
		// That's it, now return the buffered formatted string
		return buffer.toString();
	}


	/**
	 * Parse a value from text, simply returning the default value instead
	 * of throwing an exception if the text cannot be parsed.
	 * 
	 * @param text The present text which should be used to determine the value.
	 */
	public float parse(String text) {
		if (TextSearch.hasText(text)) {
			// Try with suffix (if any)
			if (TextSearch.hasText(suffix)) {
				// Look up suffix postfixed to display format
				text = text.toLowerCase();
				// Suffix stripping matches format's output: the last case-insensitive match of the
				// trimmed suffix, with the text before it trimmed. Example: "50 %" with scale 100
				// and offset 0 gives 50 / 100 - 0 = 0.5, exactly reversing (value + offset) *
				// scale.
				int inx = text.lastIndexOf(suffix.trim().toLowerCase());
				// Only really parse if suffix found
				if (inx != -1) {
					// Parse with suffix
					text = text.substring(0, inx).trim();
				}
			}
			// Parse
			try {
				// Parse text pattern, undo scale and offset
				return Float.parseFloat(text) / scale - offset;
			} catch(Throwable th) {
				// Unparsable: fall back to default value
			}
		}
		// Returned for empty text and for anything Float.parseFloat rejects.
		return defaultValue;
	}


	/**
	 * Always 0.
	 * @return Number of places in the values.
	 */
	public int getPlaces() {
		// Returns 0 in every case.
		return 0;
	}


	public int scaleValue(int value) {
		return 0;
	}
	
}
