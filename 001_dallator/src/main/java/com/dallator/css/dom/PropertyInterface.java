/*
 * What the style computation and the editing code read from a declared property, whether it is a
 * node of a parsed style sheet (Property) or a free standing property of a computed style
 * (NonOMProperty): its name, its value, its priority and the keyword code of its value.
 */
package com.dallator.css.dom;

/**
 * A CSS property: name, value and priority.
 */
public interface PropertyInterface {

	/**
	 * @return the property name in lower case
	 */
	String getName();

	/**
	 * @return the value
	 */
	CSSValueImpl getValue();

	/**
	 * @return true if the property was declared <code>!important</code>
	 */
	boolean isImportant();

	/**
	 * @return the keyword code of the value, see
	 *         {@link CSSValueImpl#getNumericalStringValue()}
	 */
	short getNumericalStringValue();

	/**
	 * @return true if the value is the keyword with the given code
	 */
	boolean isNumericalStringValue(short code);
}
