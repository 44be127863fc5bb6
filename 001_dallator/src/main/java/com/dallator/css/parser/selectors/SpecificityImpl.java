/*
 * The specificity of a selector, packed into one number so that specificities compare as numbers:
 * the style attribute counts 0x1000000, each id 0x10000, each class, attribute or pseudo-class
 * 0x100 and each element name or pseudo-element 1. A cascade level, 0 unless set, is compared
 * before the number. Selectors hand out fresh instances, and add() sums into the instance it is
 * called on, so a specificity can be built up from the parts of a selector; the shared constants
 * are never changed, add() on them returns a new instance.
 */
package com.dallator.css.parser.selectors;

import java.io.Serializable;

/**
 * Specificity of a selector.
 */
public final class SpecificityImpl implements Comparable, Serializable {

	private static final long serialVersionUID = -3104405389296393581L;

	/** The weight of a style attribute. */
	public static final int STYLE_ATTRIBUTE = 0x1000000;

	/** The weight of an id. */
	public static final int ID = 0x10000;

	/** The weight of a class, an attribute condition or a pseudo-class. */
	public static final int CLASS = 0x100;

	/** The weight of an element name or a pseudo-element. */
	public static final int ELEMENT = 1;

	/** No specificity at all. */
	public static final SpecificityImpl SPECIFICITY_NULL = new SpecificityImpl(0,
			(short) 0, true);

	/** The specificity of a declaration in a style attribute. */
	public static final SpecificityImpl SPECIFICITY_A = new SpecificityImpl(
			STYLE_ATTRIBUTE, (short) 0, true);

	private int value;

	private short level;

	private final boolean constant;

	private SpecificityImpl(int value, short level, boolean constant) {
		this.value = value;
		this.level = level;
		this.constant = constant;
	}

	/**
	 * @param value
	 *            the packed specificity
	 */
	public SpecificityImpl(int value) {
		this(value, (short) 0, false);
	}

	/**
	 * @param value
	 *            the packed specificity
	 * @param level
	 *            the cascade level, compared before the specificity
	 */
	public SpecificityImpl(int value, short level) {
		this(value, level, false);
	}

	public int getValue() {
		return value;
	}

	public short getLevel() {
		return level;
	}

	/**
	 * Adds another specificity to this one and returns the sum, which is this instance unless
	 * it is one of the constants. The higher cascade level of the two is kept.
	 */
	public SpecificityImpl add(SpecificityImpl other) {
		if (other == null) {
			return this;
		}
		SpecificityImpl target = constant ? new SpecificityImpl(value, level) : this;
		target.value += other.value;
		if (other.level > target.level) {
			target.level = other.level;
		}
		return target;
	}

	/**
	 * Compares with a specificity given by its parts.
	 * 
	 * @return a negative number, zero or a positive number as this specificity
	 *         is lower, equal or higher
	 */
	public int compareTo(int otherValue, short otherLevel) {
		if (level != otherLevel) {
			return level < otherLevel ? -1 : 1;
		}
		return value < otherValue ? -1 : (value == otherValue ? 0 : 1);
	}

	public int compareTo(SpecificityImpl other) {
		if (other == null) {
			return compareTo(0, (short) 0);
		}
		return compareTo(other.value, other.level);
	}

	public int compareTo(Object o) {
		return compareTo((SpecificityImpl) o);
	}

	public boolean equals(Object obj) {
		return obj instanceof SpecificityImpl && ((SpecificityImpl) obj).value == value
				&& ((SpecificityImpl) obj).level == level;
	}

	public int hashCode() {
		return value * 31 + level;
	}

	/**
	 * The four counts, e.g. "0,1,2,3" for one id, two classes and three element names.
	 */
	public String toString() {
		return ((value >> 24) & 0xff) + "," + ((value >> 16) & 0xff) + ","
				+ ((value >> 8) & 0xff) + "," + (value & 0xff);
	}
}
