/*
 * Expands shorthand properties into their longhands: margin and padding, the border family
 * (border, its sides, border-color, -style, -width and -radius), outline, background,
 * list-style, font and the column shorthands. A box shorthand with one to four values sets top,
 * right, bottom and left in the CSS manner; the other shorthands take their parts in any order
 * and reset the parts they leave out to the initial values. The longhands keep the priority
 * (and, through NonOMProperty.copy, any other ranking) of the shorthand. A shorthand whose value
 * does not fit expands to nothing, so it is ignored like any invalid declaration; inherit passes
 * on to every longhand.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Expansion of the shorthand properties.
 */
public class DefaultShortHandProcessor {

	/** The shared processor. */
	public static final DefaultShortHandProcessor SHORTHAND_PROCESSOR = new DefaultShortHandProcessor();

	/**
	 * Side order top, right, bottom, left: box assigns its one to four values in this order, and
	 * sideNames, border and longhandNames build names in it, so the expanded and the inherited
	 * longhands come out in the same sequence.
	 */
	private static final String[] SIDES = { "top", "right", "bottom", "left" };

	/**
	 * Corner order matching the radius values: the first is top-left, the second top-right, the
	 * third bottom-right, the fourth bottom-left.
	 */
	private static final String[] CORNERS = { "top-left", "top-right", "bottom-right",
			"bottom-left" };

	/** The names of the shorthand properties. */
	public static final Set SHORTHAND_PROPERTY_SET = Collections.unmodifiableSet(new HashSet(
			Arrays.asList(new String[] { "margin", "padding", "border", "border-top",
					"border-right", "border-bottom", "border-left", "border-color",
					"border-style", "border-width", "border-radius", "outline",
					"background", "list-style", "font", "-ro-columns", "-ro-column-rule" })));

	/**
	 * The font shorthand goes wholly to this processor; a null from it is turned into an empty
	 * array below.
	 */
	private final FontShortHandProcessor fontProcessor = new FontShortHandProcessor();

	/**
	 * Expands a shorthand property.
	 * 
	 * @return the longhands, an empty array for a shorthand whose value does not
	 *         fit, or <code>null</code> if the property is no shorthand
	 */
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		String name = property.getName();
		// Null tells the caller to keep the property as it is, while an empty array (returned
		// below) tells it to drop an invalid shorthand; a shorthand without a value is treated as
		// no shorthand.
		if (!SHORTHAND_PROPERTY_SET.contains(name) || property.getValue() == null) {
			return null;
		}
		// Font is dispatched before the inherit check, so the font processor also receives inherit
		// values.
		if (name.equals("font")) {
			NonOMProperty[] result = fontProcessor.resolveShortHandProperty(property);
			return result != null ? result : new NonOMProperty[0];
		}
		CSSValueImpl value = property.getValue();
		// Every longhand gets the very same inherit value object, e.g. border: inherit yields the
		// twelve width, style and color properties of the four sides.
		if (value.isInherit()) {
			String[] longhands = longhandNames(name);
			NonOMProperty[] result = new NonOMProperty[longhands.length];
			for (int i = 0; i < longhands.length; i++) {
				result[i] = property.copy(longhands[i], value);
			}
			return result;
		}
		List items = items(value);
		NonOMProperty[] result;
		// For margin the prefix "margin-" and an empty suffix give margin-top, margin-right,
		// margin-bottom and margin-left.
		if (name.equals("margin") || name.equals("padding")) {
			result = box(property, items, name + "-", "");
		} else if (name.equals("border-color") || name.equals("border-style")
				|| name.equals("border-width")) {
			// The substring of "border-color" after "border" is "-color", so the sides become
			// border-top-color and so on.
			result = box(property, items, "border-", name.substring("border".length()));
		} else if (name.equals("border-radius")) {
			result = radius(property, items);
		} else if (name.equals("border")) {
			result = border(property, items, SIDES);
		} else if (name.startsWith("border-")) {
			// The order of the branches matters: border-color, -style, -width and -radius are
			// taken above, so the only names left here are border-top, -right, -bottom and -left,
			// whose side is the text after "border-".
			result = border(property, items, new String[] { name.substring("border-".length()) });
		} else if (name.equals("outline")) {
			// Outline and the column rule share the width, style and color sorting and differ only
			// in the initial color.
			result = line(property, items, "outline-width", "outline-style",
					"outline-color", LexicalUnitImpl.createIdent(null, "invert"));
		} else if (name.equals("-ro-column-rule")) {
			result = line(property, items, "-ro-column-rule-width",
					"-ro-column-rule-style", "-ro-column-rule-color", LexicalUnitImpl
							.createIdent(null, "currentcolor"));
		} else if (name.equals("-ro-columns")) {
			result = columns(property, items);
		} else if (name.equals("list-style")) {
			result = listStyle(property, items);
		} else {
			// Background is the only set member not matched above, so it is the fallback.
			result = background(property, items);
		}
		return result != null ? result : new NonOMProperty[0];
	}

	/**
	 * Must produce the same names, in the same order, as the branches of resolveShortHandProperty;
	 * it is used only to spread inherit over the longhands.
	 */
	private static String[] longhandNames(String name) {
		if (name.equals("margin") || name.equals("padding")) {
			return sideNames(name + "-", "");
		}
		if (name.equals("border-color") || name.equals("border-style")
				|| name.equals("border-width")) {
			return sideNames("border-", name.substring("border".length()));
		}
		if (name.equals("border-radius")) {
			String[] names = new String[4];
			for (int i = 0; i < 4; i++) {
				names[i] = "border-" + CORNERS[i] + "-radius";
			}
			return names;
		}
		if (name.equals("border")) {
			List names = new ArrayList();
			for (int i = 0; i < SIDES.length; i++) {
				names.add("border-" + SIDES[i] + "-width");
				names.add("border-" + SIDES[i] + "-style");
				names.add("border-" + SIDES[i] + "-color");
			}
			return (String[]) names.toArray(new String[names.size()]);
		}
		if (name.startsWith("border-")) {
			// For border-left this gives border-left-width, border-left-style and
			// border-left-color.
			return new String[] { name + "-width", name + "-style", name + "-color" };
		}
		if (name.equals("outline")) {
			return new String[] { "outline-width", "outline-style", "outline-color" };
		}
		if (name.equals("-ro-column-rule")) {
			return new String[] { "-ro-column-rule-width", "-ro-column-rule-style",
					"-ro-column-rule-color" };
		}
		if (name.equals("-ro-columns")) {
			return new String[] { "-ro-column-width", "-ro-column-count" };
		}
		if (name.equals("list-style")) {
			return new String[] { "list-style-type", "list-style-position",
					"list-style-image" };
		}
		return new String[] { "background-color", "background-image",
				"background-repeat", "background-attachment", "background-position" };
	}

	private static String[] sideNames(String prefix, String suffix) {
		String[] names = new String[4];
		for (int i = 0; i < 4; i++) {
			names[i] = prefix + SIDES[i] + suffix;
		}
		return names;
	}

	// ------------------------------------------------------------ helpers

	/**
	 * The items of a value, a primitive value being its only item.
	 */
	static List items(CSSValueImpl value) {
		List items = new ArrayList();
		// The items of a list include its operators such as commas and slashes, which the
		// shorthand helpers then reject or stop at.
		if (value.isValueList()) {
			for (int i = 0; i < value.getLength(); i++) {
				items.add(value.item(i));
			}
		} else {
			items.add(value);
		}
		return items;
	}

	/**
	 * Whether an item is an operator, e.g. a comma.
	 */
	static boolean isOperator(CSSValueImpl item) {
		return item.isOperator(LexicalUnit.SAC_OPERATOR_COMMA)
				|| item.isOperator(LexicalUnit.SAC_OPERATOR_SLASH);
	}

	/**
	 * A value made of the items from <code>from</code> to <code>to</code> (exclusive).
	 */
	static CSSValueImpl join(List items, int from, int to) {
		// A single item is returned as the same object, not a copy.
		if (to - from == 1) {
			return (CSSValueImpl) items.get(from);
		}
		LexicalUnit first = null;
		LexicalUnit previous = null;
		// Each item's lexical unit is copied with the previous copy passed in, and the first copy
		// becomes the start of the new value; items without a lexical unit are skipped.
		for (int i = from; i < to; i++) {
			LexicalUnit unit = ((CSSValueImpl) items.get(i)).getLexicalUnit();
			if (unit == null) {
				continue;
			}
			previous = LexicalUnitImpl.copyUnit(previous, unit);
			if (first == null) {
				first = previous;
			}
		}
		return new CSSValueImpl(first);
	}

	static CSSValueImpl value(LexicalUnit unit) {
		return new CSSValueImpl(unit);
	}

	static CSSValueImpl ident(String keyword) {
		return new CSSValueImpl(LexicalUnitImpl.createIdent(null, keyword));
	}

	static boolean isKeyword(CSSValueImpl item, short code) {
		// The identifier check keeps values of other types out even when their keyword code
		// matches.
		return item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
				&& item.isNumericalStringValue(code);
	}

	static boolean isBorderStyle(CSSValueImpl item) {
		short code = item.getNumericalStringValue();
		// A border style is an identifier whose code lies in the border style range or is none or
		// hidden.
		return item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
				&& ((code >= CSSPropertyConstants.BORDER_STYLE_START_VALUE && code <= CSSPropertyConstants.BORDER_STYLE_END_VALUE)
						|| code == CSSPropertyConstants.CSS_NONE_NUM || code == CSSPropertyConstants.CSS_HIDDEN);
	}

	static boolean isBorderWidth(CSSValueImpl item) {
		short code = item.getNumericalStringValue();
		return item.isLength()
				|| (item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT && (code == CSSPropertyConstants.CSS_THIN
						|| code == CSSPropertyConstants.CSS_MEDIUM || code == CSSPropertyConstants.CSS_THICK));
	}

	/**
	 * currentcolor is recognised by its text without case, besides colors, transparent and invert.
	 */
	static boolean isColor(CSSValueImpl item) {
		return item.isColorOrTransparent()
				|| isKeyword(item, CSSPropertyConstants.CSS_INVERT)
				|| (item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT && "currentcolor"
						.equalsIgnoreCase(item.getStringValue()));
	}

	// --------------------------------------------------------- shorthands

	/**
	 * One to four values for top, right, bottom and left.
	 */
	private NonOMProperty[] box(NonOMProperty property, List items, String prefix,
			String suffix) {
		int n = items.size();
		// Fewer than one or more than four items do not fit, and an operator anywhere rejects the
		// value, e.g. "1px, 2px" has three items, one of them a comma.
		if (n < 1 || n > 4) {
			return null;
		}
		for (int i = 0; i < n; i++) {
			if (isOperator((CSSValueImpl) items.get(i))) {
				return null;
			}
		}
		CSSValueImpl top = (CSSValueImpl) items.get(0);
		// Missing values repeat the opposite side: "1px 2px" gives top 1px, right 2px, bottom 1px,
		// left 2px, and "1px 2px 3px" gives left 2px from right.
		CSSValueImpl right = n > 1 ? (CSSValueImpl) items.get(1) : top;
		CSSValueImpl bottom = n > 2 ? (CSSValueImpl) items.get(2) : top;
		CSSValueImpl left = n > 3 ? (CSSValueImpl) items.get(3) : right;
		String[] names = sideNames(prefix, suffix);
		return new NonOMProperty[] { property.copy(names[0], top),
				property.copy(names[1], right), property.copy(names[2], bottom),
				property.copy(names[3], left) };
	}

	/**
	 * One to four radii for the corners; the vertical radii after a slash are left out.
	 */
	private NonOMProperty[] radius(NonOMProperty property, List items) {
		int n = 0;
		// Only the items before the first operator count, so "4px 8px / 2px" has n = 2 and the
		// vertical radii after the slash are dropped.
		while (n < items.size() && !isOperator((CSSValueImpl) items.get(n))) {
			n++;
		}
		// n is 0 when the value starts with an operator.
		if (n < 1 || n > 4) {
			return null;
		}
		CSSValueImpl topLeft = (CSSValueImpl) items.get(0);
		CSSValueImpl topRight = n > 1 ? (CSSValueImpl) items.get(1) : topLeft;
		CSSValueImpl bottomRight = n > 2 ? (CSSValueImpl) items.get(2) : topLeft;
		CSSValueImpl bottomLeft = n > 3 ? (CSSValueImpl) items.get(3) : topRight;
		CSSValueImpl[] values = { topLeft, topRight, bottomRight, bottomLeft };
		NonOMProperty[] result = new NonOMProperty[4];
		for (int i = 0; i < 4; i++) {
			result[i] = property.copy("border-" + CORNERS[i] + "-radius", values[i]);
		}
		return result;
	}

	/**
	 * Width, style and color in any order for the given sides.
	 */
	private NonOMProperty[] border(NonOMProperty property, List items, String[] sides) {
		CSSValueImpl[] parts = widthStyleColor(items);
		if (parts == null) {
			return null;
		}
		// Parts left out are reset to medium, none and currentcolor.
		CSSValueImpl width = parts[0] != null ? parts[0] : ident("medium");
		CSSValueImpl style = parts[1] != null ? parts[1] : ident("none");
		CSSValueImpl color = parts[2] != null ? parts[2] : ident("currentcolor");
		// Three longhands per side in width, style, color order, e.g. twelve for border and three
		// for border-top, matching longhandNames.
		NonOMProperty[] result = new NonOMProperty[sides.length * 3];
		for (int i = 0; i < sides.length; i++) {
			result[i * 3] = property.copy("border-" + sides[i] + "-width", width);
			result[i * 3 + 1] = property.copy("border-" + sides[i] + "-style", style);
			result[i * 3 + 2] = property.copy("border-" + sides[i] + "-color", color);
		}
		return result;
	}

	private NonOMProperty[] line(NonOMProperty property, List items, String widthName,
			String styleName, String colorName, LexicalUnit initialColor) {
		CSSValueImpl[] parts = widthStyleColor(items);
		if (parts == null) {
			return null;
		}
		return new NonOMProperty[] {
				property.copy(widthName, parts[0] != null ? parts[0] : ident("medium")),
				property.copy(styleName, parts[1] != null ? parts[1] : ident("none")),
				property.copy(colorName, parts[2] != null ? parts[2] : value(initialColor)) };
	}

	/**
	 * Sorts up to three items into width, style and color; <code>null</code> if an item fits
	 * none or a part is given twice.
	 */
	private static CSSValueImpl[] widthStyleColor(List items) {
		// More than three items cannot be three distinct parts.
		if (items.size() > 3) {
			return null;
		}
		CSSValueImpl[] parts = new CSSValueImpl[3];
		for (int i = 0; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			int slot;
			// The order of the tests decides the slot of an item that passes more than one of
			// them: style first, then width, then color.
			if (isBorderStyle(item)) {
				slot = 1;
			} else if (isBorderWidth(item)) {
				slot = 0;
			} else if (isColor(item)) {
				slot = 2;
			} else {
				return null;
			}
			// A part given twice rejects the value, e.g. "1px 2px" fills the width slot twice.
			if (parts[slot] != null) {
				return null;
			}
			parts[slot] = item;
		}
		return parts;
	}

	/**
	 * A column width, a column count or both.
	 */
	private NonOMProperty[] columns(NonOMProperty property, List items) {
		if (items.size() > 2) {
			return null;
		}
		CSSValueImpl width = null;
		CSSValueImpl count = null;
		for (int i = 0; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			// The first plain number becomes the count and the first length the width; a second
			// number or length goes on to the later tests.
			if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER && count == null) {
				count = item;
			} else if (item.isLength() && width == null) {
				width = item;
			} else if (isKeyword(item, CSSPropertyConstants.CSS_AUTO_NUM)) {
				continue;
			} else {
				return null;
			}
		}
		return new NonOMProperty[] {
				property.copy("-ro-column-width", width != null ? width : ident("auto")),
				property.copy("-ro-column-count", count != null ? count : ident("auto")) };
	}

	/**
	 * A list style type, position and image in any order; "none" sets the type, or the image
	 * when the type is given.
	 */
	private NonOMProperty[] listStyle(NonOMProperty property, List items) {
		CSSValueImpl type = null;
		CSSValueImpl position = null;
		CSSValueImpl image = null;
		int nones = 0;
		for (int i = 0; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			short code = item.getNumericalStringValue();
			// none is only counted here, because it may stand for the type or the image; which one
			// is decided after all items are seen.
			if (isKeyword(item, CSSPropertyConstants.CSS_NONE_NUM)) {
				nones++;
			} else if (code == CSSPropertyConstants.CSS_INSIDE
					|| code == CSSPropertyConstants.CSS_OUTSIDE) {
				if (position != null) {
					return null;
				}
				position = item;
			} else if (item.isURI() || item.getFunctionValue() != null) {
				if (image != null) {
					return null;
				}
				image = item;
			} else if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
				if (type != null) {
					return null;
				}
				type = item;
			} else {
				return null;
			}
		}
		// Each none fills the type first, then the image: "none url(x)" gives type none, "disc
		// none" gives image none, and a none with both already given rejects the value.
		for (int i = 0; i < nones; i++) {
			if (type == null) {
				type = ident("none");
			} else if (image == null) {
				image = ident("none");
			} else {
				return null;
			}
		}
		// Parts left out get disc, outside and none.
		return new NonOMProperty[] {
				property.copy("list-style-type", type != null ? type : ident("disc")),
				property.copy("list-style-position", position != null ? position
						: ident("outside")),
				property.copy("list-style-image", image != null ? image : ident("none")) };
	}

	/**
	 * A background color, image, repeat, attachment and position in any order; the position
	 * takes one or two adjacent items.
	 */
	private NonOMProperty[] background(NonOMProperty property, List items) {
		CSSValueImpl color = null;
		CSSValueImpl image = null;
		CSSValueImpl repeat = null;
		CSSValueImpl attachment = null;
		CSSValueImpl position = null;
		for (int i = 0; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			short code = item.getNumericalStringValue();
			// Repeat and attachment are recognised only among identifiers, by their code range or
			// the scroll and fixed codes.
			boolean keyword = item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
			if (keyword && code >= CSSPropertyConstants.BACKGROUND_REPEAT_START_VALUE
					&& code <= CSSPropertyConstants.BACKGROUND_REPEAT_END_VALUE) {
				if (repeat != null) {
					return null;
				}
				repeat = item;
			} else if (keyword
					&& (code == CSSPropertyConstants.CSS_SCROLL || code == CSSPropertyConstants.CSS_FIXED)) {
				if (attachment != null) {
					return null;
				}
				attachment = item;
			} else if (item.isURI() || item.getFunctionValue() != null
					|| isKeyword(item, CSSPropertyConstants.CSS_NONE_NUM)) {
				if (image != null) {
					return null;
				}
				image = item;
			} else if (isPositionPart(item)) {
				if (position != null) {
					return null;
				}
				// Two adjacent position parts form one pair value, e.g. "left top" or "10% 20px";
				// a position part that follows later, as in "top red left", is a second position
				// and rejects the value.
				if (i + 1 < items.size() && isPositionPart((CSSValueImpl) items.get(i + 1))) {
					position = new CSSValueImpl(item, (CSSValueImpl) items.get(i + 1));
					// The second position item is consumed here so the loop does not test it
					// again.
					i++;
				} else {
					position = item;
				}
			} else if (isColor(item)) {
				if (color != null) {
					return null;
				}
				color = item;
			} else {
				return null;
			}
		}
		// Parts left out are reset to transparent, none, repeat, scroll and a position pair of 0%
		// and 0%.
		return new NonOMProperty[] {
				property.copy("background-color", color != null ? color
						: ident("transparent")),
				property.copy("background-image", image != null ? image : ident("none")),
				property.copy("background-repeat", repeat != null ? repeat
						: ident("repeat")),
				property.copy("background-attachment", attachment != null ? attachment
						: ident("scroll")),
				property.copy("background-position", position != null ? position
						: new CSSValueImpl(value(LexicalUnitImpl.createPercentage(null, 0)),
								value(LexicalUnitImpl.createPercentage(null, 0)))) };
	}

	private static boolean isPositionPart(CSSValueImpl item) {
		// A position part is a length, a percentage, or one of the keywords top, right, bottom,
		// left and center.
		if (item.isLengthOrPercentage()) {
			return true;
		}
		short code = item.getNumericalStringValue();
		return item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
				&& (code == CSSPropertyConstants.CSS_TOP_NUM
						|| code == CSSPropertyConstants.CSS_RIGHT_NUM
						|| code == CSSPropertyConstants.CSS_BOTTOM_NUM
						|| code == CSSPropertyConstants.CSS_LEFT_NUM || code == CSSPropertyConstants.CSS_CENTER);
	}
}
