package com.dallator.util.beans;

/**
 * Converts int values to and from Strings as SuffixIntegerFormat does: the
 * value plus the offset, followed by the suffix.
 *
 * @see SuffixIntegerFormat
 */
public class IntegerNumberConverter extends SuffixIntegerFormat {

	public IntegerNumberConverter() {
	}

	public String intToString(int value) {
		return format(value);
	}

	/**
	 * Parse a value, returning the default value if the text is unparsable.
	 */
	public int stringToInt(String text) {
		return parse(text);
	}
}
