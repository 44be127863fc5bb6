/*
 * Expands the font shorthand: "[style || variant || weight] size [/ line-height] family". The
 * result always holds six longhands in this order: font-style, font-variant, font-weight,
 * font-size, line-height, font-family; parts left out get their initial values. A value with a
 * system font keyword (caption, icon, ...) or without size and family is not expanded.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.List;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Expansion of the <code>font</code> shorthand.
 */
public class FontShortHandProcessor {

	/**
	 * Expands a font property.
	 * 
	 * @return the six longhands, or <code>null</code> if the value is no font
	 *         shorthand value
	 */
	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		CSSValueImpl value = property.getValue();
		if (value == null) {
			return null;
		}
		if (value.isInherit()) {
			return new NonOMProperty[] { property.copy("font-style", value),
					property.copy("font-variant", value),
					property.copy("font-weight", value), property.copy("font-size", value),
					property.copy("line-height", value),
					property.copy("font-family", value) };
		}
		List items = DefaultShortHandProcessor.items(value);
		CSSValueImpl style = null;
		CSSValueImpl variant = null;
		CSSValueImpl weight = null;
		int i = 0;
		// style, variant and weight, in any order, before the size
		for (; i < items.size(); i++) {
			CSSValueImpl item = (CSSValueImpl) items.get(i);
			short code = item.getNumericalStringValue();
			boolean keyword = item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
			if (keyword && code >= CSSPropertyConstants.SYSTEM_FONT_START_VALUE
					&& code <= CSSPropertyConstants.SYSTEM_FONT_END_VALUE && items.size() == 1) {
				return null;
			}
			if (keyword && code == CSSPropertyConstants.CSS_NORMAL) {
				continue;
			}
			if (keyword
					&& (code == CSSPropertyConstants.CSS_ITALIC || code == CSSPropertyConstants.CSS_OBLIQUE)
					&& style == null) {
				style = item;
			} else if (keyword && code == CSSPropertyConstants.CSS_SMALL_CAPS
					&& variant == null) {
				variant = item;
			} else if (weight == null && isWeight(item)) {
				weight = item;
			} else {
				break;
			}
		}
		if (i >= items.size() || !isSize((CSSValueImpl) items.get(i))) {
			return null;
		}
		CSSValueImpl size = (CSSValueImpl) items.get(i++);
		CSSValueImpl lineHeight = null;
		if (i < items.size()
				&& ((CSSValueImpl) items.get(i)).isOperator(LexicalUnit.SAC_OPERATOR_SLASH)) {
			if (i + 1 >= items.size()) {
				return null;
			}
			lineHeight = (CSSValueImpl) items.get(i + 1);
			i += 2;
		}
		if (i >= items.size()) {
			return null;
		}
		CSSValueImpl family = DefaultShortHandProcessor.join(items, i, items.size());
		return new NonOMProperty[] {
				property.copy("font-style", style != null ? style : DefaultShortHandProcessor
						.ident("normal")),
				property.copy("font-variant", variant != null ? variant
						: DefaultShortHandProcessor.ident("normal")),
				property.copy("font-weight", weight != null ? weight
						: DefaultShortHandProcessor.ident("normal")),
				property.copy("font-size", size),
				property.copy("line-height", lineHeight != null ? lineHeight
						: DefaultShortHandProcessor.ident("normal")),
				property.copy("font-family", family) };
	}

	private static boolean isWeight(CSSValueImpl item) {
		short code = item.getNumericalStringValue();
		if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
			return code == CSSPropertyConstants.CSS_BOLD
					|| code == CSSPropertyConstants.CSS_BOLDER
					|| code == CSSPropertyConstants.CSS_LIGHTER;
		}
		if (item.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
			float weight = item.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
			return weight >= 100 && weight <= 900 && weight % 100 == 0;
		}
		return false;
	}

	private static boolean isSize(CSSValueImpl item) {
		if (item.isLengthOrPercentage()) {
			return true;
		}
		short code = item.getNumericalStringValue();
		return item.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
				&& ((code >= CSSPropertyConstants.FONT_SIZE_START_VALUE && code <= CSSPropertyConstants.FONT_SIZE_END_VALUE) || code == CSSPropertyConstants.CSS_MEDIUM);
	}
}
