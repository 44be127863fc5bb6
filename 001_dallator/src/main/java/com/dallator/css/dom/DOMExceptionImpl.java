/*
 * A DOMException whose message is taken from a fixed table of texts for the errors the style
 * sheet object model reports: syntax errors, read-only sheets, text of the wrong rule type, values
 * of the wrong type and misplaced rules. An optional detail text is appended to the message.
 */
package com.dallator.css.dom;

import org.w3c.dom.DOMException;

/**
 * DOMException with a message chosen by a key.
 */
public class DOMExceptionImpl extends DOMException {

	private static final long serialVersionUID = 7365733663951145145L;

	public static final int SYNTAX_ERROR = 0;

	public static final int INDEX_OUT_OF_BOUNDS = 1;

	public static final int READ_ONLY_STYLE_SHEET = 2;

	public static final int EXPECTING_UNKNOWN_RULE = 3;

	public static final int EXPECTING_STYLE_RULE = 4;

	public static final int EXPECTING_CHARSET_RULE = 5;

	public static final int EXPECTING_IMPORT_RULE = 6;

	public static final int EXPECTING_MEDIA_RULE = 7;

	public static final int EXPECTING_FONT_FACE_RULE = 8;

	public static final int EXPECTING_PAGE_RULE = 9;

	public static final int EXPECTING_MARGIN_RULE = 10;

	public static final int EXPECTING_NAMESPACE_RULE = 11;

	public static final int FLOAT_ERROR = 12;

	public static final int STRING_ERROR = 13;

	public static final int COUNTER_ERROR = 14;

	public static final int RECT_ERROR = 15;

	public static final int RGBCOLOR_ERROR = 16;

	public static final int CHARSET_NOT_FIRST = 17;

	public static final int IMPORT_NOT_FIRST = 18;

	public static final int NOT_FOUND = 19;

	private static final String[] MESSAGES = {
			"Syntax error",
			"Index out of bounds error",
			"This style sheet is read only",
			"The text does not represent an unknown rule",
			"The text does not represent a style rule",
			"The text does not represent a charset rule",
			"The text does not represent an import rule",
			"The text does not represent a media rule",
			"The text does not represent a font face rule",
			"The text does not represent a page rule",
			"The text does not represent a margin rule",
			"The text does not represent a namespace rule",
			"This value is not a number",
			"This value is not a string",
			"This value is not a counter",
			"This value is not a rect",
			"This value is not a colour",
			"A charset rule must be the first rule",
			"An import rule must precede all other rules except charset rules",
			"The object was not found" };

	/**
	 * @param code
	 *            the DOMException code
	 * @param messageKey
	 *            one of the message keys of this class
	 */
	public DOMExceptionImpl(short code, int messageKey) {
		super(code, message(messageKey, null));
	}

	/**
	 * @param code
	 *            the DOMException code
	 * @param messageKey
	 *            one of the message keys of this class
	 * @param info
	 *            a detail text appended to the message
	 */
	public DOMExceptionImpl(short code, int messageKey, String info) {
		super(code, message(messageKey, info));
	}

	private static String message(int key, String info) {
		String text = (key >= 0 && key < MESSAGES.length) ? MESSAGES[key]
				: "Error " + key;
		return info != null ? text + " (" + info + ")" : text;
	}
}
