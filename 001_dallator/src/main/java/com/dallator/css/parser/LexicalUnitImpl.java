/*
 * One unit of a parsed CSS value in the SAC form: a number with its unit, a keyword, a string, a
 * URL, a colour, a function with its parameter chain, or an operator such as a comma or a slash.
 * Units are chained through their next/previous links, so a value such as "1px solid red" is three
 * units in a row. The static create methods build units and append them to a given previous unit.
 * Keywords are also mapped to the numeric codes of CSSPropertyConstants and ROCSSProperties, which
 * the style computation compares instead of the keyword text.
 */
package com.dallator.css.parser;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.ROCSSPropertiesUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

/**
 * Implementation of the SAC <code>LexicalUnit</code>.
 */
public class LexicalUnitImpl implements LexicalUnit, Serializable {

	private static final long serialVersionUID = -7260032046960116891L;

	private short lexicalUnitType;

	private LexicalUnit nextLexicalUnit;

	private LexicalUnit previousLexicalUnit;

	private float floatValue;

	private String dimension;

	private String functionName;

	private LexicalUnit parameters;

	private String stringValue;

	/**
	 * Creates a unit of the given type and appends it to <code>previous</code>.
	 */
	protected LexicalUnitImpl(LexicalUnit previous, short type) {
		this.lexicalUnitType = type;
		this.previousLexicalUnit = previous;
		if (previous instanceof LexicalUnitImpl) {
			((LexicalUnitImpl) previous).nextLexicalUnit = this;
		}
	}

	protected LexicalUnitImpl(LexicalUnit previous, short type, float value) {
		this(previous, type);
		this.floatValue = value;
	}

	protected LexicalUnitImpl(LexicalUnit previous, short type, String dimension,
			float value) {
		this(previous, type, value);
		this.dimension = dimension;
	}

	protected LexicalUnitImpl(LexicalUnit previous, short type, String value) {
		this(previous, type);
		this.stringValue = value;
	}

	protected LexicalUnitImpl(LexicalUnit previous, short type, String name,
			LexicalUnit params) {
		this(previous, type);
		this.functionName = name;
		this.parameters = params;
	}

	// --- LexicalUnit ---

	public short getLexicalUnitType() {
		return lexicalUnitType;
	}

	public LexicalUnit getNextLexicalUnit() {
		return nextLexicalUnit;
	}

	public LexicalUnit getPreviousLexicalUnit() {
		return previousLexicalUnit;
	}

	public int getIntegerValue() {
		return Math.round(floatValue);
	}

	public float getFloatValue() {
		return floatValue;
	}

	public String getDimensionUnitText() {
		switch (lexicalUnitType) {
		case SAC_EM:
			return "em";
		case SAC_EX:
			return "ex";
		case SAC_PIXEL:
			return "px";
		case SAC_INCH:
			return "in";
		case SAC_CENTIMETER:
			return "cm";
		case SAC_MILLIMETER:
			return "mm";
		case SAC_POINT:
			return "pt";
		case SAC_PICA:
			return "pc";
		case SAC_PERCENTAGE:
			return "%";
		case SAC_DEGREE:
			return "deg";
		case SAC_GRADIAN:
			return "grad";
		case SAC_RADIAN:
			return "rad";
		case SAC_MILLISECOND:
			return "ms";
		case SAC_SECOND:
			return "s";
		case SAC_HERTZ:
			return "Hz";
		case SAC_KILOHERTZ:
			return "kHz";
		case SAC_DIMENSION:
			return dimension;
		default:
			return "";
		}
	}

	public String getFunctionName() {
		return functionName;
	}

	public LexicalUnit getParameters() {
		return parameters;
	}

	/**
	 * The text of identifiers, strings and URLs, the attribute name of attr(), the hexadecimal
	 * form of a colour written as <code>#rrggbb</code>, or <code>null</code>.
	 */
	public String getStringValue() {
		return stringValue;
	}

	public LexicalUnit getSubValues() {
		return lexicalUnitType == SAC_SUB_EXPRESSION ? parameters : null;
	}

	// --- extensions ---

	/**
	 * Returns the numerical code of an identifier as defined by
	 * {@link CSSPropertyConstants} or {@link com.dallator.css.ROCSSProperties}, or
	 * {@link CSSPropertyConstants#CSS_UNKNOWN_NUM} for any other unit.
	 * 
	 * @return the numerical value of this keyword
	 */
	public short getStringNumericalValue() {
		if (lexicalUnitType == SAC_IDENT) {
			return getNumericalValue(stringValue);
		}
		if (lexicalUnitType == SAC_INHERIT) {
			return CSSPropertyConstants.CSS_INHERIT_NUM;
		}
		return CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	/**
	 * Returns the numerical code of a keyword, compared without case. Unknown keywords give
	 * {@link CSSPropertyConstants#CSS_UNKNOWN_NUM}.
	 * 
	 * @param keyword
	 *            the keyword text
	 * @return the code
	 */
	public static short getNumericalValue(String keyword) {
		if (keyword == null) {
			return CSSPropertyConstants.CSS_UNKNOWN_NUM;
		}
		String key = keyword.toLowerCase();
		Short code = (Short) KEYWORDS.get(key);
		if (code != null) {
			return code.shortValue();
		}
		return ROCSSPropertiesUtil.getNumericalPropertyValue(key);
	}

	/**
	 * Returns the keyword text of a numerical code, or <code>null</code>.
	 */
	public static String getKeyword(short code) {
		String keyword = (code >= 0 && code < KEYWORD_NAMES.length) ? KEYWORD_NAMES[code]
				: null;
		return keyword != null ? keyword : ROCSSPropertiesUtil
				.getStringPropertyValue(code);
	}

	/**
	 * Appends the text of this unit alone to the buffer.
	 */
	public void appendText(StringBuffer sb) {
		switch (lexicalUnitType) {
		case SAC_OPERATOR_COMMA:
			sb.append(',');
			break;
		case SAC_OPERATOR_PLUS:
			sb.append('+');
			break;
		case SAC_OPERATOR_MINUS:
			sb.append('-');
			break;
		case SAC_OPERATOR_MULTIPLY:
			sb.append('*');
			break;
		case SAC_OPERATOR_SLASH:
			sb.append('/');
			break;
		case SAC_OPERATOR_MOD:
			sb.append('%');
			break;
		case SAC_OPERATOR_EXP:
			sb.append('^');
			break;
		case SAC_OPERATOR_LT:
			sb.append('<');
			break;
		case SAC_OPERATOR_GT:
			sb.append('>');
			break;
		case SAC_OPERATOR_LE:
			sb.append("<=");
			break;
		case SAC_OPERATOR_GE:
			sb.append(">=");
			break;
		case SAC_OPERATOR_TILDE:
			sb.append('~');
			break;
		case SAC_INHERIT:
			sb.append("inherit");
			break;
		case SAC_INTEGER:
		case SAC_REAL:
			sb.append(formatNumber(floatValue));
			break;
		case SAC_EM:
		case SAC_EX:
		case SAC_PIXEL:
		case SAC_INCH:
		case SAC_CENTIMETER:
		case SAC_MILLIMETER:
		case SAC_POINT:
		case SAC_PICA:
		case SAC_PERCENTAGE:
		case SAC_DEGREE:
		case SAC_GRADIAN:
		case SAC_RADIAN:
		case SAC_MILLISECOND:
		case SAC_SECOND:
		case SAC_HERTZ:
		case SAC_KILOHERTZ:
		case SAC_DIMENSION:
			sb.append(formatNumber(floatValue)).append(getDimensionUnitText());
			break;
		case SAC_URI:
			sb.append("url(");
			appendQuoted(sb, stringValue);
			sb.append(')');
			break;
		case SAC_STRING_VALUE:
			appendQuoted(sb, stringValue);
			break;
		case SAC_IDENT:
			sb.append(stringValue);
			break;
		case SAC_UNICODERANGE:
			sb.append(stringValue);
			break;
		case SAC_RGBCOLOR:
			if (stringValue != null) {
				sb.append(stringValue);
				break;
			}
			// fall through: written as function
		case SAC_COUNTER_FUNCTION:
		case SAC_COUNTERS_FUNCTION:
		case SAC_RECT_FUNCTION:
		case SAC_FUNCTION:
			sb.append(functionName).append('(');
			appendChain(sb, parameters);
			sb.append(')');
			break;
		case SAC_ATTR:
			sb.append("attr(");
			if (parameters != null) {
				appendChain(sb, parameters);
			} else if (stringValue != null) {
				sb.append(stringValue);
			}
			sb.append(')');
			break;
		case SAC_SUB_EXPRESSION:
			sb.append('(');
			appendChain(sb, parameters);
			sb.append(')');
			break;
		default:
			break;
		}
	}

	/**
	 * Appends the text of a whole chain of units: units are separated by spaces, a comma is
	 * followed by a space and a slash stands between its neighbours without spaces.
	 */
	public static void appendChain(StringBuffer sb, LexicalUnit first) {
		LexicalUnit previous = null;
		for (LexicalUnit lu = first; lu != null; lu = lu.getNextLexicalUnit()) {
			if (previous != null && lu.getLexicalUnitType() != SAC_OPERATOR_COMMA
					&& lu.getLexicalUnitType() != SAC_OPERATOR_SLASH
					&& previous.getLexicalUnitType() != SAC_OPERATOR_SLASH) {
				sb.append(' ');
			}
			if (lu instanceof LexicalUnitImpl) {
				((LexicalUnitImpl) lu).appendText(sb);
			} else {
				sb.append(lu.toString());
			}
			previous = lu;
		}
	}

	/**
	 * Returns the text of a chain of units.
	 */
	public static String chainToString(LexicalUnit first) {
		StringBuffer sb = new StringBuffer();
		appendChain(sb, first);
		return sb.toString();
	}

	/**
	 * Writes a number without a fraction when it is whole and without an exponent otherwise,
	 * e.g. 12.0 gives "12" and 0.5 gives "0.5".
	 */
	public static String formatNumber(float value) {
		if (value == (int) value) {
			return Integer.toString((int) value);
		}
		return new BigDecimal(Float.toString(value)).stripTrailingZeros()
				.toPlainString();
	}

	static void appendQuoted(StringBuffer sb, String text) {
		char quote = (text != null && text.indexOf('"') >= 0 && text
				.indexOf('\'') < 0) ? '\'' : '"';
		sb.append(quote);
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == quote || c == '\\') {
					sb.append('\\');
					sb.append(c);
				} else if (c == '\n') {
					sb.append("\\A ");
				} else {
					sb.append(c);
				}
			}
		}
		sb.append(quote);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendText(sb);
		return sb.toString();
	}

	/**
	 * Copies a chain of units, starting at <code>first</code>.
	 * 
	 * @return the first unit of the copy
	 */
	public static LexicalUnit copyChain(LexicalUnit first) {
		LexicalUnit result = null;
		LexicalUnit previous = null;
		for (LexicalUnit lu = first; lu != null; lu = lu.getNextLexicalUnit()) {
			LexicalUnit copy = copyUnit(previous, lu);
			if (result == null) {
				result = copy;
			}
			previous = copy;
		}
		return result;
	}

	/**
	 * Copies one unit and appends the copy to <code>previous</code>.
	 */
	public static LexicalUnitImpl copyUnit(LexicalUnit previous, LexicalUnit lu) {
		LexicalUnitImpl copy = new LexicalUnitImpl(previous, lu.getLexicalUnitType());
		switch (lu.getLexicalUnitType()) {
		case SAC_INTEGER:
			copy.floatValue = lu.getIntegerValue();
			break;
		case SAC_REAL:
		case SAC_EM:
		case SAC_EX:
		case SAC_PIXEL:
		case SAC_INCH:
		case SAC_CENTIMETER:
		case SAC_MILLIMETER:
		case SAC_POINT:
		case SAC_PICA:
		case SAC_PERCENTAGE:
		case SAC_DEGREE:
		case SAC_GRADIAN:
		case SAC_RADIAN:
		case SAC_MILLISECOND:
		case SAC_SECOND:
		case SAC_HERTZ:
		case SAC_KILOHERTZ:
			copy.floatValue = lu.getFloatValue();
			break;
		case SAC_DIMENSION:
			copy.floatValue = lu.getFloatValue();
			copy.dimension = lu.getDimensionUnitText();
			break;
		case SAC_URI:
		case SAC_STRING_VALUE:
		case SAC_IDENT:
		case SAC_UNICODERANGE:
			copy.stringValue = lu.getStringValue();
			break;
		case SAC_ATTR:
			copy.stringValue = lu.getStringValue();
			copy.functionName = lu.getFunctionName();
			copy.parameters = copyChain(lu.getParameters());
			break;
		case SAC_RGBCOLOR:
		case SAC_COUNTER_FUNCTION:
		case SAC_COUNTERS_FUNCTION:
		case SAC_RECT_FUNCTION:
		case SAC_FUNCTION:
			copy.functionName = lu.getFunctionName();
			copy.parameters = copyChain(lu.getParameters());
			if (lu instanceof LexicalUnitImpl) {
				copy.stringValue = ((LexicalUnitImpl) lu).stringValue;
			}
			break;
		case SAC_SUB_EXPRESSION:
			copy.parameters = copyChain(lu.getSubValues());
			break;
		default:
			break;
		}
		return copy;
	}

	// --- factories ---

	public static LexicalUnitImpl createNumber(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_REAL, f);
	}

	public static LexicalUnitImpl createInteger(LexicalUnit prev, int i) {
		return new LexicalUnitImpl(prev, SAC_INTEGER, i);
	}

	public static LexicalUnitImpl createPercentage(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_PERCENTAGE, f);
	}

	public static LexicalUnitImpl createPixel(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_PIXEL, f);
	}

	public static LexicalUnitImpl createCentimeter(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_CENTIMETER, f);
	}

	public static LexicalUnitImpl createMillimeter(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_MILLIMETER, f);
	}

	public static LexicalUnitImpl createInch(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_INCH, f);
	}

	public static LexicalUnitImpl createPoint(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_POINT, f);
	}

	public static LexicalUnitImpl createPica(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_PICA, f);
	}

	public static LexicalUnitImpl createEm(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_EM, f);
	}

	public static LexicalUnitImpl createEx(LexicalUnit prev, float f) {
		return new LexicalUnitImpl(prev, SAC_EX, f);
	}

	/**
	 * Creates a number unit of the given SAC type (a length, angle, time or frequency type).
	 */
	public static LexicalUnitImpl createMeasure(LexicalUnit prev, short type, float f) {
		return new LexicalUnitImpl(prev, type, f);
	}

	/**
	 * Creates a number with a unit that has no type of its own.
	 */
	public static LexicalUnitImpl createDimension(LexicalUnit prev, float f,
			String dimension) {
		return new LexicalUnitImpl(prev, SAC_DIMENSION, dimension, f);
	}

	public static LexicalUnitImpl createIdent(LexicalUnit prev, String s) {
		return new LexicalUnitImpl(prev, SAC_IDENT, s);
	}

	public static LexicalUnitImpl createString(LexicalUnit prev, String s) {
		return new LexicalUnitImpl(prev, SAC_STRING_VALUE, s);
	}

	public static LexicalUnitImpl createURI(LexicalUnit prev, String s) {
		return new LexicalUnitImpl(prev, SAC_URI, s);
	}

	public static LexicalUnitImpl createUnicodeRange(LexicalUnit prev, String s) {
		return new LexicalUnitImpl(prev, SAC_UNICODERANGE, s);
	}

	public static LexicalUnitImpl createInherit(LexicalUnit prev) {
		return new LexicalUnitImpl(prev, SAC_INHERIT, "inherit");
	}

	/**
	 * Creates an <code>attr()</code> unit; its string value is the attribute name, the first
	 * parameter.
	 */
	public static LexicalUnitImpl createAttr(LexicalUnit prev, LexicalUnit params) {
		LexicalUnitImpl attr = new LexicalUnitImpl(prev, SAC_ATTR, "attr", params);
		attr.stringValue = params != null ? (params.getStringValue() != null ? params
				.getStringValue() : params.toString()) : null;
		return attr;
	}

	public static LexicalUnitImpl createFunction(LexicalUnit prev, String name,
			LexicalUnit params) {
		return new LexicalUnitImpl(prev, SAC_FUNCTION, name, params);
	}

	public static LexicalUnitImpl createCounter(LexicalUnit prev, LexicalUnit params) {
		return new LexicalUnitImpl(prev, SAC_COUNTER_FUNCTION, "counter", params);
	}

	public static LexicalUnitImpl createCounters(LexicalUnit prev, LexicalUnit params) {
		return new LexicalUnitImpl(prev, SAC_COUNTERS_FUNCTION, "counters", params);
	}

	public static LexicalUnitImpl createRect(LexicalUnit prev, LexicalUnit params) {
		return new LexicalUnitImpl(prev, SAC_RECT_FUNCTION, "rect", params);
	}

	/**
	 * Creates an <code>rgb(r, g, b)</code> colour; the parameters are the three components
	 * separated by commas.
	 */
	public static LexicalUnitImpl createRGBColor(LexicalUnit prev, LexicalUnit params) {
		return new LexicalUnitImpl(prev, SAC_RGBCOLOR, "rgb", params);
	}

	/**
	 * Creates a colour from its hexadecimal notation (<code>#rgb</code> or
	 * <code>#rrggbb</code>, with or without the number sign), or returns <code>null</code> if the
	 * text is no such colour. The unit keeps the notation for its text.
	 */
	public static LexicalUnitImpl createRGBColor(LexicalUnit prev, String hex) {
		String digits = hex.startsWith("#") ? hex.substring(1) : hex;
		int r, g, b;
		try {
			if (digits.length() == 3) {
				r = Integer.parseInt(digits.substring(0, 1), 16) * 17;
				g = Integer.parseInt(digits.substring(1, 2), 16) * 17;
				b = Integer.parseInt(digits.substring(2, 3), 16) * 17;
			} else if (digits.length() == 6) {
				r = Integer.parseInt(digits.substring(0, 2), 16);
				g = Integer.parseInt(digits.substring(2, 4), 16);
				b = Integer.parseInt(digits.substring(4, 6), 16);
			} else {
				return null;
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		LexicalUnitImpl red = createInteger(null, r);
		LexicalUnitImpl comma = createComma(red);
		LexicalUnitImpl green = createInteger(comma, g);
		comma = createComma(green);
		createInteger(comma, b);
		LexicalUnitImpl color = createRGBColor(prev, red);
		color.stringValue = "#" + digits;
		return color;
	}

	public static LexicalUnitImpl createComma(LexicalUnit prev) {
		return new LexicalUnitImpl(prev, SAC_OPERATOR_COMMA);
	}

	public static LexicalUnitImpl createSlash(LexicalUnit prev) {
		return new LexicalUnitImpl(prev, SAC_OPERATOR_SLASH);
	}

	/**
	 * Creates an operator unit of the given SAC operator type.
	 */
	public static LexicalUnitImpl createOperator(LexicalUnit prev, short type) {
		return new LexicalUnitImpl(prev, type);
	}

	// --- keyword table ---

	private static final Map KEYWORDS = new HashMap();

	private static final String[] KEYWORD_NAMES = new String[CSSPropertyConstants.CSS_AT_TOP_NUM];

	private static void keyword(String name, short code) {
		KEYWORDS.put(name, Short.valueOf(code));
		KEYWORD_NAMES[code] = name;
	}

	static {
		keyword("none", CSSPropertyConstants.CSS_NONE_NUM);
		keyword("auto", CSSPropertyConstants.CSS_AUTO_NUM);
		keyword("inherit", CSSPropertyConstants.CSS_INHERIT_NUM);
		keyword("normal", CSSPropertyConstants.CSS_NORMAL);
		keyword("true", CSSPropertyConstants.CSS_TRUE);
		keyword("false", CSSPropertyConstants.CSS_FALSE);
		String[] colors = { "aqua", "black", "blue", "fuchsia", "gray", "grey",
				"green", "lime", "maroon", "navy", "olive", "orange", "purple",
				"red", "silver", "teal", "white", "yellow", "transparent",
				"invert", "top", "right", "bottom", "left", "center", "scroll",
				"fixed", "repeat", "repeat-x", "repeat-y", "no-repeat", "dotted",
				"dashed", "solid", "double", "groove", "ridge", "inset", "outset",
				"thin", "medium", "thick", "both", "attr", "open-quote",
				"close-quote", "no-open-quote", "no-close-quote", "space",
				"crosshair", "default", "pointer", "move", "n-resize",
				"e-resize", "s-resize", "w-resize", "ne-resize", "nw-resize",
				"se-resize", "sw-resize", "text", "wait", "help", "progress",
				"ltr", "rtl", "inline", "block", "list-item", "run-in",
				"inline-block", "table", "inline-table", "table-header-group",
				"table-footer-group", "table-row", "table-row-group",
				"table-column", "table-column-group", "table-cell",
				"table-caption", "show", "hide", "small", "x-small", "xx-small",
				"large", "x-large", "xx-large", "smaller", "larger", "italic",
				"oblique", "small-caps", "lighter", "bold", "bolder", "caption",
				"icon", "menu", "message-box", "small-caption", "status-bar",
				"manual", "disc", "circle", "square", "box", "check", "diamond",
				"hyphen", "lower-roman", "upper-roman", "decimal",
				"decimal-leading-zero", "binary", "octal", "lower-hexadecimal",
				"upper-hexadecimal", "super-decimal", "lower-latin",
				"upper-latin", "lower-greek", "upper-greek", "hiragana",
				"katakana", "hiragana-iroha", "katakana-iroha", "asterisks",
				"footnotes", "inside", "outside", "separate", "collapse",
				"visible", "hidden", "always", "avoid", "static", "relative",
				"absolute", "a10", "a9", "a8", "a7", "a6", "a5", "a4", "a3", "a2",
				"a1", "a0", "b10", "b9", "b8", "b7", "b6", "b5", "b4", "b3", "b2",
				"b1", "c10", "c9", "c8", "c7", "c6", "c5", "c4", "c3", "c2", "c1",
				"letter", "legal", "ledger", "invoice", "executive",
				"broadsheet", "portrait", "landscape", "start", "end",
				"justify", "underline", "overline", "line-through", "blink",
				"capitalize", "uppercase", "lowercase", "embed",
				"bidi-override", "baseline", "sub", "super", "text-top",
				"middle", "text-bottom", "pre", "nowrap", "pre-wrap",
				"pre-line", "self", "first-letter", "before", "after", "page",
				"multicol", "next", "footnote", "sidenote", "break-word" };
		// the names above run without gaps from CSS_AQUA (7) to CSS_BREAK_WORD_NUM (219)
		short code = CSSPropertyConstants.CSS_AQUA;
		for (int i = 0; i < colors.length; i++) {
			keyword(colors[i], code++);
		}
	}
}
