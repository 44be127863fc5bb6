/*
 * Converts vendor keyword text to the short codes of ROCSSProperties and back, and offers small
 * helpers that build hash maps and sets from arrays. One table of name/code pairs drives both
 * directions. At class load it becomes a map from name to code and an array, indexed by code, that
 * holds the name. Lookups by name ignore case, and lookups by code accept only codes from 1 up to
 * below CSS_MAXIMUM_NUMERICAL.
 */
package com.dallator.css;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Vendor specific style sheet constants and the mapping between their names
 * and numerical values.
 * 
 */
public class ROCSSPropertiesUtil implements ROCSSProperties {

	public final static String CSS_RO_DEFAULT_STR = "ro-default";

	public final static String CSS_RO_DOCUMENT_STR = "document";

	public final static String RODEFAULT = "rodefault";

	public final static String RO_RA8_STR = "ra8";

	public final static String RO_RA7_STR = "ra7";

	public final static String RO_RA6_STR = "ra6";

	public final static String RO_RA5_STR = "ra5";

	public final static String RO_RA4_STR = "ra4";

	public final static String RO_RA3_STR = "ra3";

	public final static String RO_RA2_STR = "ra2";

	public final static String RO_RA1_STR = "ra1";

	public final static String RO_RA0_STR = "ra0";

	public final static String RO_SRA8_STR = "sra8";

	public final static String RO_SRA7_STR = "sra7";

	public final static String RO_SRA6_STR = "sra6";

	public final static String RO_SRA5_STR = "sra5";

	public final static String RO_SRA4_STR = "sra4";

	public final static String RO_SRA3_STR = "sra3";

	public final static String RO_SRA2_STR = "sra2";

	public final static String RO_SRA1_STR = "sra1";

	public final static String RO_SRA0_STR = "sra0";

	public final static String RO_TRIM_STR = "trim";

	public final static String RO_MEDIA_STR = "media";

	public final static String RO_BLEED_STR = "bleed";

	public final static String RO_CROP_STR = "crop";

	public final static String RO_ART_STR = "art";

	public final static String RO_NONE_STR = "none";

	public final static String RO_REGISTRATION_STR = "registration";

	public final static String RO_COLORBAR_GRADIENT_TINT_STR = "gradient-tint";

	public final static String RO_COLORBAR_PROGRESSIVE_COLOR_STR = "progressive-color";

	public final static String RO_BALANCE_STR = "balance";

	public final static String RO_BALANCE_PROTOTYPE_STR = "balance-prototype";

	public final static String RO_BALANCE_MULTILAYOUT_STR = "balance-multilayout";

	public final static String RO_ALL_STR = "all";

	/**
	 * Each row is {keyword, code}. The keywords are lowercase because getNumericalPropertyValue
	 * lowercases its argument before the lookup, so a row with uppercase letters would never
	 * match. Both lookup structures below are built from this one table, so a row added here
	 * becomes convertible in both directions.
	 */
	private static final Object[][] namedValues = {
			{ CSS_RO_DEFAULT_STR, new Short(CSS_RO_DEFAULT) },
			{ CSS_RO_DOCUMENT_STR, new Short(CSS_RO_DOCUMENT) },
			{ RO_RA8_STR, new Short(RO_RA8) },
			{ RO_RA7_STR, new Short(RO_RA7) },
			{ RO_RA6_STR, new Short(RO_RA6) },
			{ RO_RA5_STR, new Short(RO_RA5) },
			{ RO_RA4_STR, new Short(RO_RA4) },
			{ RO_RA3_STR, new Short(RO_RA3) },
			{ RO_RA2_STR, new Short(RO_RA2) },
			{ RO_RA1_STR, new Short(RO_RA1) },
			{ RO_RA0_STR, new Short(RO_RA0) },
			{ RO_SRA8_STR, new Short(RO_SRA8) },
			{ RO_SRA7_STR, new Short(RO_SRA7) },
			{ RO_SRA6_STR, new Short(RO_SRA6) },
			{ RO_SRA5_STR, new Short(RO_SRA5) },
			{ RO_SRA4_STR, new Short(RO_SRA4) },
			{ RO_SRA3_STR, new Short(RO_SRA3) },
			{ RO_SRA2_STR, new Short(RO_SRA2) },
			{ RO_SRA1_STR, new Short(RO_SRA1) },
			{ RO_SRA0_STR, new Short(RO_SRA0) },
			{ RO_TRIM_STR, new Short(RO_TRIM) },
			{ RO_MEDIA_STR, new Short(RO_MEDIA) },
			{ RO_CROP_STR, new Short(RO_CROP) },
			{ RO_BLEED_STR, new Short(RO_BLEED) },
			{ RO_ART_STR, new Short(RO_ART) },
			{ RO_NONE_STR, new Short(RO_NONE) },
			{ RO_REGISTRATION_STR, new Short(RO_REGISTRATION) },
			{ RO_COLORBAR_PROGRESSIVE_COLOR_STR,
					new Short(RO_COLORBAR_PROGRESSIVE_COLOR) },
			{ RO_COLORBAR_GRADIENT_TINT_STR,
					new Short(RO_COLORBAR_GRADIENT_TINT) },
			{ RO_BALANCE_STR, new Short(RO_BALANCE) },
			{ RO_BALANCE_PROTOTYPE_STR, new Short(RO_BALANCE_PROTOTYPE) },
			{ RO_BALANCE_MULTILAYOUT_STR, new Short(RO_BALANCE_MULTILAYOUT) },
			{ RO_ALL_STR, new Short(RO_ALL) },

	};

	/**
	 * Static fields are initialised in textual order, so namedValues must stay above these two
	 * lines. If it were moved below them, makeMap and buildStringNames would read a null table and
	 * class loading would fail.
	 */
	private final static Map valueMap = makeMap(namedValues);

	private final static String[] stringNames = buildStringNames();

	/**
	 * Returns the numerical RO CSS property value for the name passed in.
	 * 
	 * @param propertyValue
	 *            name of the property
	 * @return numerical value of the property
	 */
	public static short getNumericalPropertyValue(String propertyValue) {
		// Lowercasing first makes the lookup case-insensitive: "RA4" and "ra4" both give 243. A
		// null argument throws NullPointerException here.
		Short name = (Short) valueMap.get(propertyValue.toLowerCase());
		// An unknown keyword yields 0. No row in namedValues uses 0, since all codes are 237 or
		// more, so 0 cannot be confused with a hit.
		return (name == null) ? CSS_UNKNOWN_NUM : name.shortValue();
	}

	/**
	 * Returns the string name of the numerical RO CSS property value.
	 * 
	 * @param propertyValue
	 *            numerical value
	 * @return name of the property
	 */
	public static String getStringPropertyValue(short propertyValue) {
		// Codes outside 1 to 269 return null instead of indexing out of bounds. Inside the range,
		// slots that no table row filled are also null, so 100 gives null while 243 gives "ra4".
		return (propertyValue >= 1 && propertyValue < CSS_MAXIMUM_NUMERICAL) ? stringNames[propertyValue]
				: null;
	}

	/**
	 * @param list
	 * @return a new hashmap that contains the pairs as defined in the list.
	 */
	public static Map makeMap(Object[][] list) {
		Map map = new HashMap(list.length + 1);
		for (int i = 0; i < list.length; ++i) {
			// Column 0 of each row becomes the key and column 1 the value; a repeated key keeps
			// the value of its last row.
			map.put(list[i][0], list[i][1]);
		}
		return map;
	}

	/**
	 * @param keyList
	 * @param valueList
	 * @return a new hashmap that contains the pairs as defined in the
	 *         corresponding elements of the two arrays.
	 */
	public static Map makeMap(Object[] keyList, Object[] valueList) {
		final int maxCount = Math.max(keyList.length, valueList.length);
		final Map map = new HashMap(maxCount + 1);
		for (int i = 0; i < maxCount; ++i) {
			map.put(keyList[i], valueList[i]);
		}
		return map;

	}

	/**
	 * @param list
	 * @return a hashset that contains all elements of the list
	 */
	public static Set makeSet(Object list[]) {

		// Sizing by 1.34 times the length keeps the element count under the default 0.75 load
		// factor, so adding every element causes no rehash. With 10 elements the requested
		// capacity is 14, which already exceeds 10 / 0.75 ≈ 13.3. Duplicate entries in the list
		// are stored once.
		final Set set = new HashSet((int) (list.length * 1.34f) + 1);
		for (int i = 0; i < list.length; ++i) {
			set.add(list[i]);
		}
		return set;
	}

	/*
	 * returns the stringNames array
	 */
	static String[] buildStringNames() {
		// The array has one slot per possible code, 0 to 269, so the code itself is the index and
		// getStringPropertyValue needs no search. If two rows share a code, the keyword of the
		// later row is the one stored.
		String names[] = new String[CSS_MAXIMUM_NUMERICAL];
		for (int i = 0; i < namedValues.length; ++i) {
			names[((Short) namedValues[i][1]).shortValue()] = (String) namedValues[i][0];
		}
		return names;
	}
}
