/*
 * The value of a CSS property in the object model. A value is either one primitive value, held as
 * one SAC lexical unit (a number with its unit, a keyword, a string, a URL, a colour, a counter, a
 * rect or a function), the keyword inherit, or a list of such values, which is what a chain of
 * several lexical units becomes. Operators of the chain, such as the commas of a font family list
 * or of function arguments, stay in the list as items of primitive type CSS_UNKNOWN, so the text
 * of the list is the text of the chain. Beyond the DOM interface the value answers the questions
 * the style computation asks (is it a length, relative to the font size, a colour, a keyword with
 * a given code) and derives new values from itself (resolved relative lengths, multiples, URLs
 * resolved against a base).
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.LexicalUnitImpl;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

/**
 * A CSS value, primitive or list.
 */
public class CSSValueImpl extends AbstractCSSNode implements CSSPrimitiveValue,
		CSSValueList, Serializable {

	private static final long serialVersionUID = 406281136418322579L;

	/**
	 * The primitive type reported for values that are function calls other than the ones the DOM
	 * knows (rgb, rect, counter, attr).
	 */
	public static final short CSS_FUNCTION = 32767;

	/** The single unit of a primitive value, <code>null</code> for a list. */
	private LexicalUnit value;

	/** The items of a list value, <code>null</code> for a primitive value. */
	private List items;

	/** The first unit of the chain this value was built from, if any. */
	private LexicalUnit firstLexicalUnit;

	/** The property holding this value, or the list holding this item. */
	private AbstractCSSNode parentNode;

	/**
	 * Creates a value from a chain of lexical units: a single unit gives a primitive value,
	 * several units give a list, no unit gives an empty list.
	 * 
	 * @param value
	 *            the first unit of the chain
	 */
	public CSSValueImpl(LexicalUnit value) {
		setLexicalUnits(value);
	}

	/**
	 * Creates a copy of a value. The items of a list are copied, so the list of the copy can be
	 * changed without changing the original.
	 */
	public CSSValueImpl(CSSValueImpl value) {
		this.value = value.value;
		this.firstLexicalUnit = value.firstLexicalUnit;
		if (value.items != null) {
			this.items = new ArrayList(value.items.size());
			for (int i = 0; i < value.items.size(); i++) {
				CSSValueImpl item = new CSSValueImpl((CSSValueImpl) value.items.get(i));
				item.parentNode = this;
				this.items.add(item);
			}
		}
	}

	/**
	 * Creates a list of two values, e.g. the horizontal and vertical part of a position or the
	 * width and height of a page size.
	 */
	public CSSValueImpl(CSSValueImpl first, CSSValueImpl second) {
		this.items = new ArrayList(2);
		this.items.add(first);
		this.items.add(second);
	}

	/**
	 * Creates a value from its CSS text.
	 * 
	 * @param cssText
	 *            the text of the value, e.g. "1px solid red"
	 * @throws DOMException
	 *             SYNTAX_ERR if the text is no CSS value
	 */
	public CSSValueImpl(String cssText) throws DOMException {
		setLexicalUnits(parseValue(cssText));
	}

	private CSSValueImpl(LexicalUnit unit, boolean single) {
		this.value = unit;
		this.firstLexicalUnit = unit;
	}

	private void setLexicalUnits(LexicalUnit chain) {
		this.firstLexicalUnit = chain;
		if (chain != null && chain.getNextLexicalUnit() == null) {
			this.value = chain;
			this.items = null;
		} else {
			this.value = null;
			this.items = new ArrayList();
			for (LexicalUnit lu = chain; lu != null; lu = lu.getNextLexicalUnit()) {
				CSSValueImpl item = new CSSValueImpl(lu, true);
				item.parentNode = this;
				this.items.add(item);
			}
		}
	}

	static LexicalUnit parseValue(String cssText) throws DOMException {
		try {
			LexicalUnit lu = new CSSOMParser().parsePropertyValueUnits(new InputSource(
					new StringReader(cssText)));
			if (lu == null) {
				throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
						DOMExceptionImpl.SYNTAX_ERROR, cssText);
			}
			return lu;
		} catch (CSSException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		}
	}

	// ------------------------------------------------------------ CSSValue

	public String getCssText() {
		return super.getCssText();
	}

	void appendCssText(StringBuffer sb) {
		if (items == null) {
			if (value instanceof LexicalUnitImpl) {
				((LexicalUnitImpl) value).appendText(sb);
			} else if (value != null) {
				sb.append(value.toString());
			}
			return;
		}
		CSSValueImpl previous = null;
		for (int i = 0; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			if (previous != null && !item.isOperator(LexicalUnit.SAC_OPERATOR_COMMA)
					&& !item.isOperator(LexicalUnit.SAC_OPERATOR_SLASH)
					&& !previous.isOperator(LexicalUnit.SAC_OPERATOR_SLASH)) {
				sb.append(' ');
			}
			item.appendCssText(sb);
			previous = item;
		}
	}

	public void setCssText(String cssText) throws DOMException {
		setLexicalUnits(parseValue(cssText));
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.VALUE_CHANGED, null));
	}

	public short getCssValueType() {
		if (items != null) {
			return CSSValue.CSS_VALUE_LIST;
		}
		if (value != null && value.getLexicalUnitType() == LexicalUnit.SAC_INHERIT) {
			return CSSValue.CSS_INHERIT;
		}
		return CSSValue.CSS_PRIMITIVE_VALUE;
	}

	// --------------------------------------------------- CSSPrimitiveValue

	public short getPrimitiveType() {
		if (value == null) {
			return CSS_UNKNOWN;
		}
		return primitiveType(value.getLexicalUnitType());
	}

	static short primitiveType(short lexicalUnitType) {
		switch (lexicalUnitType) {
		case LexicalUnit.SAC_INTEGER:
		case LexicalUnit.SAC_REAL:
			return CSS_NUMBER;
		case LexicalUnit.SAC_PERCENTAGE:
			return CSS_PERCENTAGE;
		case LexicalUnit.SAC_EM:
			return CSS_EMS;
		case LexicalUnit.SAC_EX:
			return CSS_EXS;
		case LexicalUnit.SAC_PIXEL:
			return CSS_PX;
		case LexicalUnit.SAC_CENTIMETER:
			return CSS_CM;
		case LexicalUnit.SAC_MILLIMETER:
			return CSS_MM;
		case LexicalUnit.SAC_INCH:
			return CSS_IN;
		case LexicalUnit.SAC_POINT:
			return CSS_PT;
		case LexicalUnit.SAC_PICA:
			return CSS_PC;
		case LexicalUnit.SAC_DEGREE:
			return CSS_DEG;
		case LexicalUnit.SAC_RADIAN:
			return CSS_RAD;
		case LexicalUnit.SAC_GRADIAN:
			return CSS_GRAD;
		case LexicalUnit.SAC_MILLISECOND:
			return CSS_MS;
		case LexicalUnit.SAC_SECOND:
			return CSS_S;
		case LexicalUnit.SAC_HERTZ:
			return CSS_HZ;
		case LexicalUnit.SAC_KILOHERTZ:
			return CSS_KHZ;
		case LexicalUnit.SAC_DIMENSION:
			return CSS_DIMENSION;
		case LexicalUnit.SAC_STRING_VALUE:
			return CSS_STRING;
		case LexicalUnit.SAC_URI:
			return CSS_URI;
		case LexicalUnit.SAC_IDENT:
			return CSS_IDENT;
		case LexicalUnit.SAC_ATTR:
			return CSS_ATTR;
		case LexicalUnit.SAC_COUNTER_FUNCTION:
		case LexicalUnit.SAC_COUNTERS_FUNCTION:
			return CSS_COUNTER;
		case LexicalUnit.SAC_RECT_FUNCTION:
			return CSS_RECT;
		case LexicalUnit.SAC_RGBCOLOR:
			return CSS_RGBCOLOR;
		case LexicalUnit.SAC_FUNCTION:
			return CSS_FUNCTION;
		default:
			return CSS_UNKNOWN;
		}
	}

	private static short lexicalUnitType(short primitiveType) {
		switch (primitiveType) {
		case CSS_NUMBER:
			return LexicalUnit.SAC_REAL;
		case CSS_PERCENTAGE:
			return LexicalUnit.SAC_PERCENTAGE;
		case CSS_EMS:
			return LexicalUnit.SAC_EM;
		case CSS_EXS:
			return LexicalUnit.SAC_EX;
		case CSS_PX:
			return LexicalUnit.SAC_PIXEL;
		case CSS_CM:
			return LexicalUnit.SAC_CENTIMETER;
		case CSS_MM:
			return LexicalUnit.SAC_MILLIMETER;
		case CSS_IN:
			return LexicalUnit.SAC_INCH;
		case CSS_PT:
			return LexicalUnit.SAC_POINT;
		case CSS_PC:
			return LexicalUnit.SAC_PICA;
		case CSS_DEG:
			return LexicalUnit.SAC_DEGREE;
		case CSS_RAD:
			return LexicalUnit.SAC_RADIAN;
		case CSS_GRAD:
			return LexicalUnit.SAC_GRADIAN;
		case CSS_MS:
			return LexicalUnit.SAC_MILLISECOND;
		case CSS_S:
			return LexicalUnit.SAC_SECOND;
		case CSS_HZ:
			return LexicalUnit.SAC_HERTZ;
		case CSS_KHZ:
			return LexicalUnit.SAC_KILOHERTZ;
		default:
			return -1;
		}
	}

	/**
	 * Replaces this value by a number of the given unit.
	 */
	public void setFloatValue(short unitType, float floatValue) throws DOMException {
		short type = lexicalUnitType(unitType);
		if (type < 0) {
			throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
					DOMExceptionImpl.FLOAT_ERROR);
		}
		setLexicalUnits(LexicalUnitImpl.createMeasure(null, type, floatValue));
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.VALUE_CHANGED, null));
	}

	/**
	 * Returns the number of this value in the given unit, converting between units with a fixed
	 * ratio (pixels at the CSS reference resolution).
	 * 
	 * @throws DOMException
	 *             INVALID_ACCESS_ERR if this value is no number or cannot be
	 *             converted into the unit
	 */
	public float getFloatValue(short unitType) throws DOMException {
		return getFloatValue(unitType, CSSUnitConversion.DEFAULT_PIXEL_RESOLUTION);
	}

	/**
	 * Returns the number of this value in the given unit, with pixels at the given resolution.
	 * 
	 * @param unitType
	 *            the unit to convert to
	 * @param resolution
	 *            the number of pixels per inch
	 */
	public float getFloatValue(short unitType, int resolution) throws DOMException {
		short own = getPrimitiveType();
		if (!isNumber(own)) {
			throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
					DOMExceptionImpl.FLOAT_ERROR, getCssText());
		}
		float f = value.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ? value
				.getIntegerValue() : value.getFloatValue();
		if (own == unitType || unitType == CSS_NUMBER) {
			return f;
		}
		if (f == 0 && (isLength() || own == CSS_PERCENTAGE)) {
			return 0;
		}
		return CSSUnitConversion.convertUnit(f, own, unitType, resolution);
	}

	private static boolean isNumber(short primitiveType) {
		return (primitiveType >= CSS_NUMBER && primitiveType <= CSS_DIMENSION);
	}

	public void setStringValue(short stringType, String stringValue)
			throws DOMException {
		LexicalUnit lu;
		switch (stringType) {
		case CSS_STRING:
			lu = LexicalUnitImpl.createString(null, stringValue);
			break;
		case CSS_URI:
			lu = LexicalUnitImpl.createURI(null, stringValue);
			break;
		case CSS_IDENT:
			lu = LexicalUnitImpl.createIdent(null, stringValue);
			break;
		case CSS_ATTR:
			lu = LexicalUnitImpl.createAttr(null, LexicalUnitImpl.createIdent(null,
					stringValue));
			break;
		default:
			throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
					DOMExceptionImpl.STRING_ERROR);
		}
		setLexicalUnits(lu);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.VALUE_CHANGED, null));
	}

	/**
	 * Returns the text of a string, identifier or URL, the attribute name of attr(), the name of
	 * a function; for any other value its CSS text.
	 */
	public String getStringValue() throws DOMException {
		if (value != null) {
			switch (value.getLexicalUnitType()) {
			case LexicalUnit.SAC_STRING_VALUE:
			case LexicalUnit.SAC_URI:
			case LexicalUnit.SAC_IDENT:
			case LexicalUnit.SAC_ATTR:
				return value.getStringValue();
			case LexicalUnit.SAC_FUNCTION:
			case LexicalUnit.SAC_COUNTER_FUNCTION:
			case LexicalUnit.SAC_COUNTERS_FUNCTION:
			case LexicalUnit.SAC_RECT_FUNCTION:
				return value.getFunctionName();
			default:
				break;
			}
		}
		return getCssText();
	}

	public Counter getCounterValue() throws DOMException {
		if (value != null
				&& (value.getLexicalUnitType() == LexicalUnit.SAC_COUNTER_FUNCTION || value
						.getLexicalUnitType() == LexicalUnit.SAC_COUNTERS_FUNCTION)) {
			return new CounterImpl(
					value.getLexicalUnitType() == LexicalUnit.SAC_COUNTERS_FUNCTION,
					value.getParameters());
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
				DOMExceptionImpl.COUNTER_ERROR);
	}

	public Rect getRectValue() throws DOMException {
		if (value != null && value.getLexicalUnitType() == LexicalUnit.SAC_RECT_FUNCTION) {
			final CSSValueImpl[] sides = new CSSValueImpl[4];
			int n = 0;
			for (LexicalUnit lu = value.getParameters(); lu != null && n < 4; lu = lu
					.getNextLexicalUnit()) {
				if (lu.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
					sides[n++] = new CSSValueImpl(lu, true);
				}
			}
			if (n == 4) {
				return new Rect() {
					public CSSPrimitiveValue getTop() {
						return sides[0];
					}

					public CSSPrimitiveValue getRight() {
						return sides[1];
					}

					public CSSPrimitiveValue getBottom() {
						return sides[2];
					}

					public CSSPrimitiveValue getLeft() {
						return sides[3];
					}
				};
			}
		}
		throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
				DOMExceptionImpl.RECT_ERROR);
	}

	/**
	 * Returns the colour of an <code>rgb()</code> or hexadecimal value or of a colour keyword.
	 */
	public RGBColor getRGBColorValue() throws DOMException {
		int[] rgb = getRGB();
		if (rgb == null) {
			throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR,
					DOMExceptionImpl.RGBCOLOR_ERROR, getCssText());
		}
		final CSSPrimitiveValue red = new CSSValueImpl(LexicalUnitImpl.createInteger(
				null, rgb[0]));
		final CSSPrimitiveValue green = new CSSValueImpl(LexicalUnitImpl
				.createInteger(null, rgb[1]));
		final CSSPrimitiveValue blue = new CSSValueImpl(LexicalUnitImpl.createInteger(
				null, rgb[2]));
		return new RGBColor() {
			public CSSPrimitiveValue getRed() {
				return red;
			}

			public CSSPrimitiveValue getGreen() {
				return green;
			}

			public CSSPrimitiveValue getBlue() {
				return blue;
			}
		};
	}

	/**
	 * The red, green and blue components from 0 to 255, or <code>null</code> if this value is
	 * no colour.
	 */
	private int[] getRGB() {
		if (value == null) {
			return null;
		}
		if (value.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR) {
			int[] rgb = new int[3];
			int n = 0;
			for (LexicalUnit lu = value.getParameters(); lu != null && n < 3; lu = lu
					.getNextLexicalUnit()) {
				switch (lu.getLexicalUnitType()) {
				case LexicalUnit.SAC_INTEGER:
					rgb[n++] = clamp(lu.getIntegerValue());
					break;
				case LexicalUnit.SAC_REAL:
					rgb[n++] = clamp(Math.round(lu.getFloatValue()));
					break;
				case LexicalUnit.SAC_PERCENTAGE:
					rgb[n++] = clamp(Math.round(lu.getFloatValue() * 255 / 100));
					break;
				default:
					break;
				}
			}
			return n == 3 ? rgb : null;
		}
		if (value.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
			Integer color = (Integer) NAMED_COLORS.get(value.getStringValue()
					.toLowerCase());
			if (color != null) {
				int c = color.intValue();
				return new int[] { (c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff };
			}
		}
		return null;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}

	// --------------------------------------------------------- CSSValueList

	/**
	 * The number of items of a list; 0 for a primitive value.
	 */
	public int getLength() {
		return items != null ? items.size() : 0;
	}

	public CSSValue item(int index) {
		if (items != null && index >= 0 && index < items.size()) {
			return (CSSValue) items.get(index);
		}
		return null;
	}

	/**
	 * Replaces an item of a list.
	 */
	public void setItem(int index, CSSValueImpl item) {
		if (items == null || index < 0 || index >= items.size()) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
					DOMExceptionImpl.INDEX_OUT_OF_BOUNDS, Integer.toString(index));
		}
		items.set(index, item);
		firstLexicalUnit = null;
	}

	// ------------------------------------------------------------- queries

	/**
	 * The unit of a primitive value, <code>null</code> for a list.
	 */
	public LexicalUnit getLexicalUnit() {
		return value;
	}

	/**
	 * The first unit of the chain this value was made from, or <code>null</code> if it was made
	 * otherwise.
	 */
	public LexicalUnit getFirstLexicalUnit() {
		return firstLexicalUnit;
	}

	public boolean isPrimitiveValue() {
		return getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE;
	}

	public boolean isValueList() {
		return items != null;
	}

	public boolean isInherit() {
		return getCssValueType() == CSSValue.CSS_INHERIT;
	}

	/**
	 * Whether this value is an operator unit of the given SAC type, such as a comma.
	 */
	public boolean isOperator(short operatorType) {
		return value != null && value.getLexicalUnitType() == operatorType;
	}

	/**
	 * A string or an identifier.
	 */
	public boolean isString() {
		short type = getPrimitiveType();
		return type == CSS_STRING || type == CSS_IDENT;
	}

	public boolean isURI() {
		return getPrimitiveType() == CSS_URI;
	}

	/**
	 * Whether the value names a resource to load: a URL, a string, or an identifier that is no
	 * keyword, as attr() yields for an attribute holding a location.
	 */
	public boolean isLoadableDestination() {
		switch (getPrimitiveType()) {
		case CSS_URI:
		case CSS_STRING:
			return true;
		case CSS_IDENT:
			return getNumericalStringValue() == CSSPropertyConstants.CSS_UNKNOWN_NUM;
		default:
			return false;
		}
	}

	/**
	 * The keyword code of an identifier (see {@link CSSPropertyConstants}), or
	 * {@link CSSPropertyConstants#CSS_UNKNOWN_NUM} for any other value.
	 */
	public short getNumericalStringValue() {
		if (value instanceof LexicalUnitImpl) {
			return ((LexicalUnitImpl) value).getStringNumericalValue();
		}
		if (value != null && value.getLexicalUnitType() == LexicalUnit.SAC_IDENT) {
			return LexicalUnitImpl.getNumericalValue(value.getStringValue());
		}
		return CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	public boolean isNumericalStringValue(short code) {
		return getNumericalStringValue() == code;
	}

	public boolean isAbsoluteLength() {
		switch (getPrimitiveType()) {
		case CSS_PX:
		case CSS_CM:
		case CSS_MM:
		case CSS_IN:
		case CSS_PT:
		case CSS_PC:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A length relative to the font size (em or ex).
	 */
	public boolean isRelativeLength() {
		short type = getPrimitiveType();
		return type == CSS_EMS || type == CSS_EXS;
	}

	public boolean isFontSizeRelative() {
		return isRelativeLength();
	}

	public boolean isRelativeLengthOrPercentage() {
		return isRelativeLength() || getPrimitiveType() == CSS_PERCENTAGE;
	}

	/**
	 * An absolute or relative length; a plain zero counts as a length too.
	 */
	public boolean isLength() {
		if (isAbsoluteLength() || isRelativeLength()) {
			return true;
		}
		return getPrimitiveType() == CSS_NUMBER && value.getFloatValue() == 0
				&& value.getIntegerValue() == 0;
	}

	public boolean isLengthOrPercentage() {
		return isLength() || getPrimitiveType() == CSS_PERCENTAGE;
	}

	public boolean isColor() {
		return getRGB() != null;
	}

	public boolean isColorOrTransparent() {
		return isColor() || isNumericalStringValue(CSSPropertyConstants.CSS_TRANSPARENT);
	}

	/**
	 * Whether this is a <code>float</code> value that floats a box (left or right).
	 */
	public boolean isFloated() {
		short code = getNumericalStringValue();
		return code == CSSPropertyConstants.CSS_LEFT_NUM
				|| code == CSSPropertyConstants.CSS_RIGHT_NUM;
	}

	/**
	 * Whether this value or one of its items is a URL.
	 */
	public boolean containsURI() {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (((CSSValueImpl) items.get(i)).containsURI()) {
					return true;
				}
			}
			return false;
		}
		return isURI();
	}

	// ---------------------------------------------------------- functions

	/**
	 * The arguments of a function value as a value of their own, or <code>null</code> if this
	 * value is no function call.
	 */
	public FunctionImpl getFunctionValue() {
		if (value != null && value.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
			return new FunctionImpl(value);
		}
		return null;
	}

	/**
	 * Returns an argument of a function, attr(), counter() or rect() value; the commas between
	 * the arguments are not counted.
	 * 
	 * @param index
	 *            the number of the argument, from 0
	 * @return the unit of the argument, or <code>null</code>
	 */
	public LexicalUnit getParameter(int index) {
		if (value == null) {
			return null;
		}
		int n = 0;
		for (LexicalUnit lu = value.getParameters(); lu != null; lu = lu
				.getNextLexicalUnit()) {
			if (lu.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
				continue;
			}
			if (n++ == index) {
				return lu;
			}
		}
		return null;
	}

	/**
	 * Returns the CSS text of an argument (see {@link #getParameter(int)}); a string argument
	 * keeps its quotes.
	 */
	public String getParameterString(int index) {
		LexicalUnit lu = getParameter(index);
		return lu != null ? lu.toString() : null;
	}

	// ----------------------------------------------------- derived values

	/**
	 * Turns a plain number into the same number of pixels; any other value is returned as it
	 * is.
	 */
	public CSSValueImpl getPixelConvertedValue() {
		if (getPrimitiveType() == CSS_NUMBER) {
			return new CSSValueImpl(LexicalUnitImpl.createPixel(null,
					getFloatValue(CSS_NUMBER)));
		}
		return this;
	}

	/**
	 * Resolves em, ex and percentages against a base value: an em is the base, an ex half the
	 * base, a percentage that part of the base. The result has the unit of the base. Items of a
	 * list are resolved one by one; other values are returned as they are.
	 * 
	 * @param base
	 *            an absolute length, e.g. the computed font size
	 */
	public CSSValueImpl resolveRelative(CSSValueImpl base) {
		return resolve(base, true);
	}

	/**
	 * Resolves em and ex against the font size, like {@link #resolveRelative(CSSValueImpl)}, and
	 * leaves percentages as they are.
	 */
	public CSSValueImpl resolveFontSizeRelative(CSSValueImpl fontSize) {
		return resolve(fontSize, false);
	}

	private CSSValueImpl resolve(CSSValueImpl base, boolean percentages) {
		if (items != null) {
			CSSValueImpl result = new CSSValueImpl(this);
			for (int i = 0; i < items.size(); i++) {
				result.items.set(i, ((CSSValueImpl) items.get(i))
						.resolve(base, percentages));
			}
			result.firstLexicalUnit = null;
			return result;
		}
		float factor;
		switch (getPrimitiveType()) {
		case CSS_EMS:
			factor = value.getFloatValue();
			break;
		case CSS_EXS:
			factor = value.getFloatValue() / 2;
			break;
		case CSS_PERCENTAGE:
			if (!percentages) {
				return this;
			}
			factor = value.getFloatValue() / 100;
			break;
		default:
			return this;
		}
		short baseType = base.getPrimitiveType();
		short type = lexicalUnitType(baseType);
		if (type < 0 || !isNumber(baseType)) {
			return this;
		}
		return new CSSValueImpl(LexicalUnitImpl.createMeasure(null, type, base
				.getFloatValue(baseType)
				* factor));
	}

	/**
	 * Returns this value multiplied by a factor, in its own unit. Items of a list are multiplied
	 * one by one; values that are no numbers stay as they are.
	 */
	public CSSValueImpl multiply(float factor) {
		if (items != null) {
			CSSValueImpl result = new CSSValueImpl(this);
			for (int i = 0; i < items.size(); i++) {
				result.items.set(i, ((CSSValueImpl) items.get(i)).multiply(factor));
			}
			result.firstLexicalUnit = null;
			return result;
		}
		short own = getPrimitiveType();
		if (!isNumber(own)) {
			return this;
		}
		float f = getFloatValue(own) * factor;
		if (own == CSS_DIMENSION) {
			return new CSSValueImpl(LexicalUnitImpl.createDimension(null, f, value
					.getDimensionUnitText()));
		}
		return new CSSValueImpl(LexicalUnitImpl.createMeasure(null,
				lexicalUnitType(own), f));
	}

	public CSSValueImpl multiply(int factor) {
		return multiply((float) factor);
	}

	/**
	 * Returns a value whose URLs are resolved against a base URL. Without a base, or when
	 * nothing changes, this value itself is returned.
	 */
	public CSSValueImpl resolveURIs(String base) {
		if (base == null || !containsURI()) {
			return this;
		}
		if (items != null) {
			CSSValueImpl result = new CSSValueImpl(this);
			for (int i = 0; i < items.size(); i++) {
				result.items.set(i, ((CSSValueImpl) items.get(i)).resolveURIs(base));
			}
			result.firstLexicalUnit = null;
			return result;
		}
		try {
			String resolved = new URL(new URL(base), value.getStringValue())
					.toExternalForm();
			return new CSSValueImpl(LexicalUnitImpl.createURI(null, resolved));
		} catch (MalformedURLException ex) {
			return this;
		}
	}

	// ------------------------------------------------------------- node

	void setParentNode(AbstractCSSNode parent) {
		this.parentNode = parent;
	}

	public AbstractCSSNode getParent() {
		return parentNode;
	}

	public AbstractCSSNode getFirstChild() {
		return null;
	}

	public AbstractCSSNode getPreviousSibling() {
		return null;
	}

	public AbstractCSSNode getNextSibling() {
		return null;
	}

	public int getCSSOMType() {
		return VALUE_NODE;
	}

	/**
	 * Values are equal when their CSS texts are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof CSSValueImpl
				&& getCssText().equals(((CSSValueImpl) obj).getCssText());
	}

	public int hashCode() {
		return getCssText().hashCode();
	}

	// --------------------------------------------------------- colours

	/** The colour keywords of CSS 3 with their RGB values. */
	private static final Map NAMED_COLORS = new HashMap();

	static {
		Object[] colors = { "aliceblue", 0xf0f8ff, "antiquewhite", 0xfaebd7,
				"aqua", 0x00ffff, "aquamarine", 0x7fffd4, "azure", 0xf0ffff,
				"beige", 0xf5f5dc, "bisque", 0xffe4c4, "black", 0x000000,
				"blanchedalmond", 0xffebcd, "blue", 0x0000ff, "blueviolet",
				0x8a2be2, "brown", 0xa52a2a, "burlywood", 0xdeb887, "cadetblue",
				0x5f9ea0, "chartreuse", 0x7fff00, "chocolate", 0xd2691e, "coral",
				0xff7f50, "cornflowerblue", 0x6495ed, "cornsilk", 0xfff8dc,
				"crimson", 0xdc143c, "cyan", 0x00ffff, "darkblue", 0x00008b,
				"darkcyan", 0x008b8b, "darkgoldenrod", 0xb8860b, "darkgray",
				0xa9a9a9, "darkgreen", 0x006400, "darkgrey", 0xa9a9a9,
				"darkkhaki", 0xbdb76b, "darkmagenta", 0x8b008b, "darkolivegreen",
				0x556b2f, "darkorange", 0xff8c00, "darkorchid", 0x9932cc,
				"darkred", 0x8b0000, "darksalmon", 0xe9967a, "darkseagreen",
				0x8fbc8f, "darkslateblue", 0x483d8b, "darkslategray", 0x2f4f4f,
				"darkslategrey", 0x2f4f4f, "darkturquoise", 0x00ced1,
				"darkviolet", 0x9400d3, "deeppink", 0xff1493, "deepskyblue",
				0x00bfff, "dimgray", 0x696969, "dimgrey", 0x696969, "dodgerblue",
				0x1e90ff, "firebrick", 0xb22222, "floralwhite", 0xfffaf0,
				"forestgreen", 0x228b22, "fuchsia", 0xff00ff, "gainsboro",
				0xdcdcdc, "ghostwhite", 0xf8f8ff, "gold", 0xffd700, "goldenrod",
				0xdaa520, "gray", 0x808080, "grey", 0x808080, "green", 0x008000,
				"greenyellow", 0xadff2f, "honeydew", 0xf0fff0, "hotpink",
				0xff69b4, "indianred", 0xcd5c5c, "indigo", 0x4b0082, "ivory",
				0xfffff0, "khaki", 0xf0e68c, "lavender", 0xe6e6fa,
				"lavenderblush", 0xfff0f5, "lawngreen", 0x7cfc00,
				"lemonchiffon", 0xfffacd, "lightblue", 0xadd8e6, "lightcoral",
				0xf08080, "lightcyan", 0xe0ffff, "lightgoldenrodyellow",
				0xfafad2, "lightgray", 0xd3d3d3, "lightgreen", 0x90ee90,
				"lightgrey", 0xd3d3d3, "lightpink", 0xffb6c1, "lightsalmon",
				0xffa07a, "lightseagreen", 0x20b2aa, "lightskyblue", 0x87cefa,
				"lightslategray", 0x778899, "lightslategrey", 0x778899,
				"lightsteelblue", 0xb0c4de, "lightyellow", 0xffffe0, "lime",
				0x00ff00, "limegreen", 0x32cd32, "linen", 0xfaf0e6, "magenta",
				0xff00ff, "maroon", 0x800000, "mediumaquamarine", 0x66cdaa,
				"mediumblue", 0x0000cd, "mediumorchid", 0xba55d3, "mediumpurple",
				0x9370db, "mediumseagreen", 0x3cb371, "mediumslateblue",
				0x7b68ee, "mediumspringgreen", 0x00fa9a, "mediumturquoise",
				0x48d1cc, "mediumvioletred", 0xc71585, "midnightblue", 0x191970,
				"mintcream", 0xf5fffa, "mistyrose", 0xffe4e1, "moccasin",
				0xffe4b5, "navajowhite", 0xffdead, "navy", 0x000080, "oldlace",
				0xfdf5e6, "olive", 0x808000, "olivedrab", 0x6b8e23, "orange",
				0xffa500, "orangered", 0xff4500, "orchid", 0xda70d6,
				"palegoldenrod", 0xeee8aa, "palegreen", 0x98fb98,
				"paleturquoise", 0xafeeee, "palevioletred", 0xdb7093,
				"papayawhip", 0xffefd5, "peachpuff", 0xffdab9, "peru", 0xcd853f,
				"pink", 0xffc0cb, "plum", 0xdda0dd, "powderblue", 0xb0e0e6,
				"purple", 0x800080, "red", 0xff0000, "rosybrown", 0xbc8f8f,
				"royalblue", 0x4169e1, "saddlebrown", 0x8b4513, "salmon",
				0xfa8072, "sandybrown", 0xf4a460, "seagreen", 0x2e8b57,
				"seashell", 0xfff5ee, "sienna", 0xa0522d, "silver", 0xc0c0c0,
				"skyblue", 0x87ceeb, "slateblue", 0x6a5acd, "slategray",
				0x708090, "slategrey", 0x708090, "snow", 0xfffafa,
				"springgreen", 0x00ff7f, "steelblue", 0x4682b4, "tan", 0xd2b48c,
				"teal", 0x008080, "thistle", 0xd8bfd8, "tomato", 0xff6347,
				"turquoise", 0x40e0d0, "violet", 0xee82ee, "wheat", 0xf5deb3,
				"white", 0xffffff, "whitesmoke", 0xf5f5f5, "yellow", 0xffff00,
				"yellowgreen", 0x9acd32 };
		for (int i = 0; i < colors.length; i += 2) {
			NAMED_COLORS.put(colors[i], colors[i + 1]);
		}
	}
}
