/*
 * Converts numbers between the CSS units that have a fixed ratio to each other: the absolute
 * lengths (with pixels tied to a resolution in dots per inch), the angles, the times and the
 * frequencies. Unit codes are those of CSSPrimitiveValue. A plain number converts to a length as
 * if it were given in pixels, the way HTML size attributes are read.
 */
package com.dallator.css.dom.util;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Conversion between CSS units.
 */
public final class CSSUnitConversion {

	/**
	 * The CSS reference pixel: 96 pixels to the inch.
	 */
	public static final int DEFAULT_PIXEL_RESOLUTION = 96;

	private CSSUnitConversion() {
	}

	/**
	 * Converts a value between two units, with pixels at the default resolution.
	 * 
	 * @param value
	 *            the value in <code>fromUnit</code>
	 * @param fromUnit
	 *            the unit of the value, a CSSPrimitiveValue unit code
	 * @param toUnit
	 *            the unit to convert to
	 * @return the value in <code>toUnit</code>
	 * @throws DOMException
	 *             INVALID_ACCESS_ERR if the units cannot be converted into each
	 *             other
	 */
	public static float convertUnit(float value, short fromUnit, short toUnit) {
		return convertUnit(value, fromUnit, toUnit, DEFAULT_PIXEL_RESOLUTION);
	}

	/**
	 * Converts a value between two units.
	 * 
	 * @param resolution
	 *            the number of pixels per inch
	 * @see #convertUnit(float, short, short)
	 */
	public static float convertUnit(float value, short fromUnit, short toUnit,
			int resolution) {
		if (fromUnit == toUnit) {
			return value;
		}
		if (isLengthUnit(fromUnit) && isLengthUnit(toUnit)) {
			return value * inchesPer(fromUnit, resolution)
					/ inchesPer(toUnit, resolution);
		}
		if (isAngleUnit(fromUnit) && isAngleUnit(toUnit)) {
			return value * degreesPer(fromUnit) / degreesPer(toUnit);
		}
		if (isTimeUnit(fromUnit) && isTimeUnit(toUnit)) {
			return fromUnit == CSSPrimitiveValue.CSS_S ? value * 1000 : value / 1000;
		}
		if (isFrequencyUnit(fromUnit) && isFrequencyUnit(toUnit)) {
			return fromUnit == CSSPrimitiveValue.CSS_KHZ ? value * 1000 : value / 1000;
		}
		throw new DOMException(DOMException.INVALID_ACCESS_ERR,
				"Cannot convert unit " + fromUnit + " into unit " + toUnit);
	}

	/**
	 * @return true for the absolute length units and for plain numbers, which
	 *         count as pixels
	 */
	public static boolean isLengthUnit(short unit) {
		switch (unit) {
		case CSSPrimitiveValue.CSS_NUMBER:
		case CSSPrimitiveValue.CSS_PX:
		case CSSPrimitiveValue.CSS_CM:
		case CSSPrimitiveValue.CSS_MM:
		case CSSPrimitiveValue.CSS_IN:
		case CSSPrimitiveValue.CSS_PT:
		case CSSPrimitiveValue.CSS_PC:
			return true;
		default:
			return false;
		}
	}

	static boolean isAngleUnit(short unit) {
		return unit == CSSPrimitiveValue.CSS_DEG
				|| unit == CSSPrimitiveValue.CSS_RAD
				|| unit == CSSPrimitiveValue.CSS_GRAD;
	}

	static boolean isTimeUnit(short unit) {
		return unit == CSSPrimitiveValue.CSS_MS || unit == CSSPrimitiveValue.CSS_S;
	}

	static boolean isFrequencyUnit(short unit) {
		return unit == CSSPrimitiveValue.CSS_HZ || unit == CSSPrimitiveValue.CSS_KHZ;
	}

	/**
	 * The length of one unit in inches.
	 */
	private static float inchesPer(short unit, int resolution) {
		switch (unit) {
		case CSSPrimitiveValue.CSS_IN:
			return 1f;
		case CSSPrimitiveValue.CSS_CM:
			return 1f / 2.54f;
		case CSSPrimitiveValue.CSS_MM:
			return 1f / 25.4f;
		case CSSPrimitiveValue.CSS_PT:
			return 1f / 72f;
		case CSSPrimitiveValue.CSS_PC:
			return 1f / 6f;
		default: // pixels and plain numbers
			return 1f / (resolution > 0 ? resolution : DEFAULT_PIXEL_RESOLUTION);
		}
	}

	private static float degreesPer(short unit) {
		switch (unit) {
		case CSSPrimitiveValue.CSS_RAD:
			return (float) (180 / Math.PI);
		case CSSPrimitiveValue.CSS_GRAD:
			return 0.9f;
		default:
			return 1f;
		}
	}
}
