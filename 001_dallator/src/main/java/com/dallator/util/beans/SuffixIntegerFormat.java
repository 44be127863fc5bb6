/*
 * Turns an int into text as value + offset followed by the suffix. parse reverses this by cutting
 * the text at the suffix and subtracting offset, and falls back to defaultValue for empty or
 * unreadable text. format reuses one StringBuffer held by the instance.
 */
package com.dallator.util.beans;

import com.dallator.util.TextSearch;

/**
 * Formats integers as the value plus an offset followed by an optional
 * suffix string, and parses such text back.
 */
public class SuffixIntegerFormat implements IntegerFormat {
	/** A parsed number is counted down by that number. */
	private int offset;

	/** Default value if integer yet unparsed. */
	private int defaultValue;

	/** The suffix string with which the number displays will be appended. */
	private String suffix;
	
	/** Buffer to hold the created Strings. */
	private StringBuffer buffer;
	

	/**
	 * Create a suffix format with no suffix.
	 */
	public SuffixIntegerFormat() {
	}

	
	/**
	 * Always 0.
	 */
	public int getPlaces() {
		return 0;
	}

	/** 
	 * Set an offset number which will be added to any number
	 * before the suffix is applied.  Can be any
	 * positive, negative or even zero number.
	 *
	 * @param offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Get the offset added to all numbers before applying a suffix.  The value
	 * defaults to zero.
	 *
	 * @return The offset to all numbers.  Any positive, negative or even zero number.
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Set the suffix string to append after the number if formatting.
	 * Eg.: "1 %".
	 *
	 * @param suffix
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Get the suffix string suffixed after the number if formatting.
	 * Eg.: "1 %".
	 */
	public String getSuffix() {
		return suffix;
	}


	/** Set the value returned if a text is unparsable. */
	public void setDefaultValue(int newDefaultValue) {
		defaultValue = newDefaultValue;
	}
	

	/** Get the value returned if the format can't be parsed. */
	public int getDefaultValue() {
		return defaultValue;
	}


	/**
	 * Format the value adding the offset and the suffix String.
	 * 
	 * @param value The value of the data element.
	 */
	public String format(int value) {
		// Check buffer
		if (buffer == null) {
			// Created on first use and cleared on later calls; toString returns a separate String,
			// so reusing the buffer leaves earlier results unchanged.
			buffer = new StringBuffer();
		} else {
			// Reset buffer
			buffer.setLength(0);
		}
		
		// Add offset to number
		buffer.append(value + offset);
		
		// Add suffix to label string
		if (suffix != null) {
			// Example: value 5, offset 1 and suffix " %" give "6 %"; a null suffix leaves just
			// "6".
			buffer.append(suffix);
		}
		
		// That's it, now return the buffered formatted string
		return buffer.toString();
	}


	/**
	 * Try to parse the integer from text. This call catches any errors and
	 * returns the default value if the text cannot be parsed.
	 * 
	 * This method removes the suffix string and the offset and makes an
	 * integer value of the rest.  
	 * 
	 * @param text The present text which should be used to determine the value.
	 */
	public int parse(String text) {
		// TextSearch.hasText decides whether there is anything to parse; if not, defaultValue is
		// returned.
		if (TextSearch.hasText(text)) {
			// Try with suffix (if any)
			if (TextSearch.hasText(suffix)) {
				// Look up suffix postfixed to display format
				text = text.toLowerCase();
				// The match ignores case, uses the trimmed suffix and takes its last occurrence,
				// and the text before it is trimmed. Example: "6 %" with suffix " %" and offset 1
				// finds "%" at index 2, keeps "6" and returns 5. Without a match the whole
				// lowercased text is parsed.
				int inx = text.lastIndexOf(suffix.trim().toLowerCase());
				// Only really parse if suffix found
				if (inx != -1) {
					// Parse with suffix
					text = text.substring(0, inx).trim();
				}
			}
			// Parse
			try {
				// Parse text pattern, remove offset
				return Integer.parseInt(text) - offset;
			} catch(Throwable th) {
				// Unparsable: fall back to default value
			}
		}
		// Reached for empty text and for anything Integer.parseInt rejects, such as "6.5" or a
		// number outside the int range.
		return defaultValue;
	}


	/**
	 * Returns 0 whatever the argument.
	 */
	public int scaleValue(int value) {
		return 0;
	}
	
}
