/*
 * Collects the vendor-prefixed property names, all starting with "-ro-", and a set of short codes
 * for vendor keyword values, as constants that also inherit CSSPropertyConstants. The strings name
 * properties for page box sizes, printer marks, colour bars and multi-column layout. The short
 * codes are what ROCSSPropertiesUtil maps to and from keyword text, so a parsed keyword can be
 * stored and compared as a number. Nothing here has behaviour; implementing or reading the
 * interface only brings the names into scope.
 */
package com.dallator.css;

/**
 * Constants for the vendor specific style sheet properties and values.
 * 
 */
public interface ROCSSProperties extends CSSPropertyConstants {

	public final static String RO_PRIORITY_PROPERTY = "-ro-priority";

	public final static String RO_REPLACED_ELEMENT_PROPERTY = "-ro-replacedelement";

	public final static String RO_CONTEXT_PROPERTY = "-ro-context";

	public final static String RO_MEDIA_SIZE_PROPERTY = "-ro-media-size";

	public final static String RO_BLEED_PROPERTY = "-ro-bleed-width";

	public final static String RO_CROP_SIZE_PROPERTY = "-ro-crop-size";

	public final static String RO_ART_SIZE_PROPERTY = "-ro-art-size";

	public final static String RO_MARKS_PROPERTY = "-ro-marks";

	public final static String RO_MARKS_WIDTH_PROPERTY = "-ro-marks-width";

	public final static String RO_MARKS_COLOR_PROPERTY = "-ro-marks-color";

	public final static String RO_COLORBAR_TOP_LEFT_PROPERTY = "-ro-colorbar-top-left";

	public final static String RO_COLORBAR_TOP_RIGHT_PROPERTY = "-ro-colorbar-top-right";

	public final static String RO_COLORBAR_BOTTOM_LEFT_PROPERTY = "-ro-colorbar-bottom-left";

	public final static String RO_COLORBAR_BOTTOM_RIGHT_PROPERTY = "-ro-colorbar-bottom-right";

	public final static String RO_COLORBAR_LEFT_TOP_PROPERTY = "-ro-colorbar-left-top";

	public final static String RO_COLORBAR_LEFT_BOTTOM_PROPERTY = "-ro-colorbar-left-bottom";

	public final static String RO_COLORBAR_RIGHT_TOP_PROPERTY = "-ro-colorbar-right-top";

	public final static String RO_COLORBAR_RIGHT_BOTTOM_PROPERTY = "-ro-colorbar-right-bottom";

	public final static String RO_COLUMN_WIDTH_PROPERTY_NAME = "-ro-column-width";
	
	public final static String RO_COLUMN_COUNT_PROPERTY_NAME = "-ro-column-count";

	public final static String RO_COLUMNS_PROPERTY_NAME = "-ro-columns";

	public final static String RO_COLUMN_GAP_PROPERTY_NAME = "-ro-column-gap";

	public final static String RO_COLUMN_RULE_WIDTH_PROPERTY_NAME = "-ro-column-rule-width";

	public final static String RO_COLUMN_RULE_STYLE_PROPERTY_NAME = "-ro-column-rule-style";

	public final static String RO_COLUMN_RULE_COLOR_PROPERTY_NAME = "-ro-column-rule-color";

	public final static String RO_COLUMN_RULE_PROPERTY_NAME = "-ro-column-rule";
	
	public final static String RO_COLUMN_BREAK_BEFORE_PROPERTY_NAME = "-ro-column-break-before";

	public final static String RO_COLUMN_BREAK_AFTER_PROPERTY_NAME = "-ro-column-break-after";

	public final static String RO_COLUMN_SPAN_PROPERTY_NAME = "-ro-column-span";

	public final static String RO_COLUMN_FILL_NAME = "-ro-column-fill";

	/**
	 * The numeric codes count upward from 237 and are used directly as indexes into the name array
	 * of ROCSSPropertiesUtil, so each must stay at least 1 and below CSS_MAXIMUM_NUMERICAL. A new
	 * code can be converted only after a matching row is added to the namedValues table of that
	 * class.
	 */
	public final static short CSS_RO_DEFAULT = 237;

	public final static short CSS_RO_DOCUMENT = 238;

	public final static short RO_RA8 = 239;

	public final static short RO_RA7 = 240;

	public final static short RO_RA6 = 241;

	public final static short RO_RA5 = 242;

	public final static short RO_RA4 = 243;

	public final static short RO_RA3 = 244;

	public final static short RO_RA2 = 245;

	public final static short RO_RA1 = 246;

	public final static short RO_RA0 = 247;

	public final static short RO_SRA8 = 248;

	public final static short RO_SRA7 = 249;

	public final static short RO_SRA6 = 250;

	public final static short RO_SRA5 = 251;

	public final static short RO_SRA4 = 252;

	public final static short RO_SRA3 = 253;

	public final static short RO_SRA2 = 254;

	public final static short RO_SRA1 = 255;

	public final static short RO_SRA0 = 256;

	public final static short RO_TRIM = 257;

	public final static short RO_BLEED = 258;

	public final static short RO_MEDIA = 259;

	public final static short RO_CROP = 260;

	public final static short RO_ART = 261;

	public final static short RO_NONE = 262;

	public final static short RO_REGISTRATION = 269;

	public final static short RO_COLORBAR_GRADIENT_TINT = 263;

	public final static short RO_COLORBAR_PROGRESSIVE_COLOR = 264;

	public final static short RO_BALANCE = 265;

	public final static short RO_BALANCE_PROTOTYPE = 266;

	public final static short RO_BALANCE_MULTILAYOUT = 267;

	public final static short RO_ALL = 268;

	/**
	 * One past the highest code. It sizes the reverse-lookup array (270 slots, indexes 0 to 269)
	 * and bounds getStringPropertyValue, so adding a code at or above it requires raising this
	 * value.
	 */
	public final static short CSS_MAXIMUM_NUMERICAL = 270;

}
