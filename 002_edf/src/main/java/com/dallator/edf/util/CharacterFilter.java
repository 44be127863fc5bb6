package com.dallator.edf.util;

/**
 * A filter supporting the removal and replacement of single characters.<br>
 * The replacement config uses two arrays as the old and new chars to be replaced.
 * When there is an old character being found, it is replaced be the char of the
 * new char array at the same position.<br>
 * All removeable characters are removed from text;
 */
public class CharacterFilter {

	private CharacterFilterConfig config;

	private boolean configValid = false;

	/**
	 * Create a new CharacterFilter with a null config configuration.
	 */
	public CharacterFilter() {
		this(null);
	}

	/**
	 * Create a new CharacterFilter with the specified configuration.
	 * @param conf the configuration to use (or <code>null</code>)
	 */
	public CharacterFilter(CharacterFilterConfig conf) {
		setConfig(conf);
	}

	/**
	 * Filters the specified text with the filter operations specified by the config.
	 *
	 * @param text the text to filter
	 * @return a string containing the given string with all removals and replacements applied
	 *
	 * @throws IllegalStateException when the filter is not in a valid state
	 */
	public String filter(String text) throws IllegalStateException {
		if (config == null) {
			// Checked before configValid because setConfig(null) leaves configValid false, which
			// would otherwise give the less precise message.
			throw new IllegalStateException(CharacterFilterConfig.class + " is null.");
		}
		if (!configValid) {
			throw new IllegalStateException(CharacterFilterConfig.class + " is invalid.");
		}
		if (text != null) {
			char[][] replaceChars = config.getReplaceCharacters();
			return removeAndReplaceChars(text, config.getRemoveCharacters(), replaceChars);
		}
		// A null text is returned as null, not filtered.
		return text;
	}

	/**
	 * Removes and replaces the given <code>chars</code> from the specified <code>String</code>.
	 * @param text the text to filter
	 * @param chars the characters to remove (or <code>null</code>)
	 * @param replace the old and new characters of the replacement (or <code>null</code>)
	 * @return the filtered text
	 */
	private String removeAndReplaceChars(String text, char[] chars, char[][] replace) {
		boolean remove = false;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char testChar = text.charAt(i);
			if (chars != null) {
				// Removal is checked before replacement, so a character in both arrays is removed.
				for (int j = 0; j < chars.length && !remove; j++) {
					if (testChar == chars[j]) {
						remove = true;
					}
				}
			}
			if (!remove) {
				if (replace != null && replace[0] != null && replace[1] != null) {
					// Replacement uses the first match in replace[0] and appends the char at the
					// same index of replace[1]; for example with replace {{'a'},{'b'}}, "cat"
					// becomes "cbt".
					for (int j = 0; j < replace[0].length && !remove; j++) {
						if (testChar == replace[0][j]) {
							result.append(replace[1][j]);
							remove = true;
						}
					}
				}
				if (!remove) {
					// Only append if not replace.
					result.append(testChar);
				}
			}
			// Reset for the next character; the flag is shared by the removal and replacement
			// steps.
			remove = false;
		}
		return result.toString();
	}

	/**
	 * Validates the given config for consistency. It should be true that
	 * <ul>
	 * <li>the two arrays contained in config have the same size</li>
	 * <li>at least one array is not <b>null</b></li>
	 * </ul>
	 * @param config the config to validate (or <code>null</code>)
	 * @throws IllegalArgumentException when the given config lacks some of the above described characteristics
	 * @throws NullPointerException when then config's array are null
	 */
	private void validateConfig(CharacterFilterConfig config) throws IllegalArgumentException, NullPointerException {

		// Cleared first so that a thrown exception leaves the filter marked invalid.
		configValid = false;
		if (config == null) {
			// This is valid.
			return;
		}

		char[][] replace = config.getReplaceCharacters();
		char[] remove = config.getRemoveCharacters();

		if (replace != null) {
			if (replace.length != 2) {
				throw new IllegalArgumentException("The replacement char array array does not have the specified length of 2.");
			}
			if (replace[0] == null || replace[1] == null) {
				// A pair with one null half is ignored for validation; the replace step in filter
				// ignores it as well.
				replace = null;
			}
			if (replace != null && replace[0].length != replace[1].length) {
				throw new IllegalArgumentException(
						"The replacement char array arrays do not have the same length: " + replace[0].length + " != " + replace[1].length);
			}
		}
		if (replace != null || remove != null) {
			// At least one array must be not null.
		} else {
			// A config with neither removals nor a usable replacement pair is rejected, although a
			// null config is accepted.
			throw new NullPointerException(CharacterFilterConfig.class + " does not contain any data.");
		}
		configValid = true;
	}

	public CharacterFilterConfig getConfig() {
		return config;
	}

	public void setConfig(CharacterFilterConfig config) throws IllegalArgumentException, NullPointerException {
		this.config = config;
		validateConfig(this.config);
	}

	public boolean isConfigIsValid() {
		return configValid;
	}

	/**
	 * A configuration for a <code>CharacterFilter</code>.
	 */
	public interface CharacterFilterConfig {

		/**
		 * Returns the characters to be replaced by the two dimensional char array
		 * value described in the instance's description.
		 *
		 * @return a char array array or <code>null</code>
		 */
		public char[][] getReplaceCharacters();

		/**
		 * Returns the characters to be removed.
		 *
		 * @return a char array or <code>null</code>
		 */
		public char[] getRemoveCharacters();
	}
}
