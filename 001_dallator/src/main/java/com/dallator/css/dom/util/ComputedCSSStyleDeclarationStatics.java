/*
 * The fixed data of the style computation: the initial value of every property the program
 * reads, the set of inherited properties, the groups of properties that the computation treats
 * alike (sizes, relative lengths, box offsets, border colours, styles and widths), the absolute
 * sizes of the font size keywords in points, and frequently used values. DEFAULT_STYLE holds the
 * initial values as declared; DEFAULT_INITIALSTYLE is that style computed, the parent of the root
 * element's style and the style of nodes outside a document.
 */
package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Constants of the computed style.
 */
public final class ComputedCSSStyleDeclarationStatics {

	private ComputedCSSStyleDeclarationStatics() {
	}

	private static CSSValueImpl ident(String keyword) {
		return new CSSValueImpl(LexicalUnitImpl.createIdent(null, keyword));
	}

	private static CSSValueImpl points(float pt) {
		return new CSSValueImpl(LexicalUnitImpl.createPoint(null, pt));
	}

	private static CSSValueImpl pixels(float px) {
		return new CSSValueImpl(LexicalUnitImpl.createPixel(null, px));
	}

	private static CSSValueImpl percent(float p) {
		return new CSSValueImpl(LexicalUnitImpl.createPercentage(null, p));
	}

	public static final CSSValueImpl VALUE_0 = points(0);

	public static final CSSValueImpl VALUE_0PERCENT = percent(0);

	public static final CSSValueImpl VALUE_50PERCENT = percent(50);

	public static final CSSValueImpl VALUE_100PERCENT = percent(100);

	public static final CSSValueImpl VALUE_NONE = ident("none");

	public static final CSSValueImpl VALUE_BLOCK = ident("block");

	public static final CSSValueImpl VALUE_TABLE = ident("table");

	public static final CSSValueImpl VALUE_LEFT = ident("left");

	public static final CSSValueImpl VALUE_RIGHT = ident("right");

	public static final CSSValueImpl VALUE_CENTER = ident("center");

	public static final CSSValueImpl VALUE_BORDER_WIDTH_THIN = pixels(1);

	public static final CSSValueImpl VALUE_BORDER_WIDTH_MEDIUM = pixels(3);

	public static final CSSValueImpl VALUE_BORDER_WIDTH_THICK = pixels(5);

	public static final CSSValueImpl VALUE_FONT_WEIGHT_NORMAL = new CSSValueImpl(
			LexicalUnitImpl.createNumber(null, 400));

	public static final CSSValueImpl VALUE_FONT_WEIGHT_BOLD = new CSSValueImpl(
			LexicalUnitImpl.createNumber(null, 700));

	/** The sizes of the font size keywords xx-small to xx-large, in points. */
	public static final float[] VALUES_FONTSIZE_NUM = { 7f, 7.5f, 10f, 12f, 13.5f, 18f,
			24f };

	public static final CSSValueImpl VALUE_FONTSIZE_XX_SMALL = points(VALUES_FONTSIZE_NUM[0]);

	public static final CSSValueImpl VALUE_FONTSIZE_X_SMALL = points(VALUES_FONTSIZE_NUM[1]);

	public static final CSSValueImpl VALUE_FONTSIZE_SMALL = points(VALUES_FONTSIZE_NUM[2]);

	public static final CSSValueImpl VALUE_FONTSIZE_MEDIUM = points(VALUES_FONTSIZE_NUM[3]);

	public static final CSSValueImpl VALUE_FONTSIZE_LARGE = points(VALUES_FONTSIZE_NUM[4]);

	public static final CSSValueImpl VALUE_FONTSIZE_X_LARGE = points(VALUES_FONTSIZE_NUM[5]);

	public static final CSSValueImpl VALUE_FONTSIZE_XX_LARGE = points(VALUES_FONTSIZE_NUM[6]);

	/** The values of the font size keywords xx-small to xx-large. */
	public static final CSSValueImpl[] VALUES_FONTSIZE = { VALUE_FONTSIZE_XX_SMALL,
			VALUE_FONTSIZE_X_SMALL, VALUE_FONTSIZE_SMALL, VALUE_FONTSIZE_MEDIUM,
			VALUE_FONTSIZE_LARGE, VALUE_FONTSIZE_X_LARGE, VALUE_FONTSIZE_XX_LARGE };

	/** The smallest font size a computed style gets. */
	public static final CSSValueImpl VALUE_FONTSIZE_MIN = points(3);

	/** The box offsets, in the order top, right, bottom, left. */
	public static final String[] POSITION_DIRECTIONS = { "top", "right", "bottom", "left" };

	/** The sizes of a box, whose percentages stay as they are. */
	public static final String[] SIZE_NAMES = { "width", "height", "min-width",
			"min-height", "max-width", "max-height" };

	/**
	 * The properties whose em and ex lengths are resolved against the font size; font-size
	 * itself comes first and is resolved before all others.
	 */
	public static final String[] RELATIVE_PROPERTYNAMES = { "font-size", "margin-top",
			"margin-right", "margin-bottom", "margin-left", "padding-top", "padding-right",
			"padding-bottom", "padding-left", "text-indent", "letter-spacing",
			"border-top-left-radius", "border-top-right-radius",
			"border-bottom-right-radius", "border-bottom-left-radius", "-ro-column-gap",
			"-ro-column-width" };

	/** The colours that default to the text colour: the four borders and the outline. */
	public static final String[] COMPUTION_COLOR_NAMES = { "border-top-color",
			"border-right-color", "border-bottom-color", "border-left-color",
			"outline-color" };

	/** The border and outline styles, in the order of COMPUTION_COLOR_NAMES. */
	public static final String[] COMPUTION_STYLE_NAMES = { "border-top-style",
			"border-right-style", "border-bottom-style", "border-left-style",
			"outline-style" };

	/** The border and outline widths, in the order of COMPUTION_COLOR_NAMES. */
	public static final String[] COMPUTION_WIDTH_NAMES = { "border-top-width",
			"border-right-width", "border-bottom-width", "border-left-width",
			"outline-width" };

	/** The names of the properties a box inherits from its parent. */
	public static final Set INHERITEDPROPERTIES = Collections.unmodifiableSet(new HashSet(
			Arrays.asList(new String[] { "border-collapse", "border-spacing",
					"caption-side", "color", "cursor", "direction", "empty-cells",
					"font-family", "font-size", "font-style", "font-variant",
					"font-weight", "letter-spacing", "line-height", "list-style-image",
					"list-style-position", "list-style-type", "orphans", "quotes",
					"text-align", "text-indent", "text-transform", "visibility",
					"white-space", "widows", "word-spacing", "word-wrap", "hyphens",
					"hyphenate-resource", "hyphenate-before", "hyphenate-after",
					"hyphenate-character" })));

	/** The initial values, as name and value text. */
	private static final String[] INITIAL_VALUES = { "display", "inline", "float", "none",
			"position", "static", "content", "normal", "white-space", "normal", "color",
			"black", "font-family", "serif", "font-size", "medium", "font-style", "normal",
			"font-variant", "normal", "font-weight", "normal", "line-height", "normal",
			"letter-spacing", "normal", "word-spacing", "normal", "word-wrap", "normal",
			"text-align", "left", "text-indent", "0", "text-decoration", "none",
			"text-transform", "none", "text-shadow", "none", "vertical-align", "baseline",
			"direction", "ltr", "unicode-bidi", "normal", "visibility", "visible",
			"background-color", "transparent", "background-image", "none",
			"background-repeat", "repeat", "background-attachment", "scroll",
			"background-position", "0% 0%", "background-size", "auto",
			"border-top-color", "currentcolor", "border-right-color", "currentcolor",
			"border-bottom-color", "currentcolor", "border-left-color", "currentcolor",
			"border-top-style", "none", "border-right-style", "none", "border-bottom-style",
			"none", "border-left-style", "none", "border-top-width", "medium",
			"border-right-width", "medium", "border-bottom-width", "medium",
			"border-left-width", "medium", "border-top-left-radius", "0",
			"border-top-right-radius", "0", "border-bottom-right-radius", "0",
			"border-bottom-left-radius", "0", "border-collapse", "separate",
			"border-spacing", "0", "outline-color", "invert", "outline-style", "none",
			"outline-width", "medium", "margin-top", "0", "margin-right", "0",
			"margin-bottom", "0", "margin-left", "0", "padding-top", "0", "padding-right",
			"0", "padding-bottom", "0", "padding-left", "0", "width", "auto", "height",
			"auto", "min-width", "0", "min-height", "0", "max-width", "none", "max-height",
			"none", "top", "auto", "right", "auto", "bottom", "auto", "left", "auto",
			"z-index", "auto", "clip", "auto", "overflow", "visible", "clear", "none",
			"list-style-type", "disc", "list-style-position", "outside", "list-style-image",
			"none", "caption-side", "top", "empty-cells", "show", "table-layout", "auto",
			"page-break-before", "auto", "page-break-after", "auto", "page-break-inside",
			"auto", "orphans", "2", "widows", "2", "quotes", "none", "counter-reset",
			"none", "counter-increment", "none", "cursor", "auto", "size", "auto", "page",
			"auto", "string-set", "none", "hyphens", "manual", "hyphenate-resource",
			"none", "hyphenate-before", "auto", "hyphenate-after", "auto",
			"hyphenate-character", "auto", "-ro-column-count", "auto", "-ro-column-width",
			"auto", "-ro-column-gap", "normal", "-ro-column-rule-width", "medium",
			"-ro-column-rule-style", "none", "-ro-column-rule-color", "currentcolor",
			"-ro-column-span", "none", "-ro-column-fill", "balance",
			"-ro-column-break-before", "auto", "-ro-column-break-after", "auto",
			"-ro-display", "inline" };

	private static final Map DEFAULT_DECLARATIONS = new HashMap();

	static {
		for (int i = 0; i < INITIAL_VALUES.length; i += 2) {
			NonOMProperty property = new NonOMProperty(INITIAL_VALUES[i], new CSSValueImpl(
					INITIAL_VALUES[i + 1]), false);
			DEFAULT_DECLARATIONS.put(property.getName(), property);
		}
	}

	/**
	 * Returns the initial value of a property as a declaration.
	 * 
	 * @return the declaration, or <code>null</code> for a property without an
	 *         initial value
	 */
	public static NonOMProperty getDefaultPropertyDeclaration(String propertyName) {
		return propertyName != null ? (NonOMProperty) DEFAULT_DECLARATIONS.get(propertyName
				.toLowerCase()) : null;
	}

	/** The initial values, as declared. */
	public static final ComputedCSSStyleDeclaration DEFAULT_STYLE = createDefaultStyle();

	/** The initial values, computed. */
	public static final ComputedCSSStyleDeclaration DEFAULT_INITIALSTYLE = createInitialStyle();

	private static ComputedCSSStyleDeclaration createDefaultStyle() {
		ComputedCSSStyleDeclaration style = new ComputedCSSStyleDeclaration();
		for (int i = 0; i < INITIAL_VALUES.length; i += 2) {
			style.addPropertyInternal(getDefaultPropertyDeclaration(INITIAL_VALUES[i]));
		}
		return style;
	}

	private static ComputedCSSStyleDeclaration createInitialStyle() {
		ComputedCSSStyleDeclaration style = createDefaultStyle();
		style.makeComputed(null, null);
		return style;
	}
}
