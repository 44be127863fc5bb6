/*
 * A property that belongs to no style sheet tree: the form in which computed styles hold their
 * properties. It has a name, a value and a priority but no parent or siblings, and it fires no
 * events. Properties compare by their priority, an important property ranking above a normal one;
 * subclasses add further criteria such as the specificity.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;

import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * A property outside of the CSS object model.
 */
public class NonOMProperty extends AbstractCSSNode implements PropertyInterface,
		Comparable, Serializable {

	private static final long serialVersionUID = -8418785883932016003L;

	private final String name;

	private CSSValueImpl value;

	private final boolean important;

	/**
	 * @param name
	 *            the property name
	 * @param value
	 *            the value
	 * @param important
	 *            whether the property is important
	 */
	public NonOMProperty(String name, CSSValueImpl value, boolean important) {
		this.name = Property.normalizeName(name);
		this.value = value;
		this.important = important;
	}

	/**
	 * Takes name, value and priority of a property of the object model.
	 */
	public NonOMProperty(Property property) {
		this(property.getName(), property.getValue(), property.isImportant());
	}

	/**
	 * Creates a normal property from the text of its value.
	 * 
	 * @throws DOMException
	 *             SYNTAX_ERR if the text is no CSS value
	 */
	public NonOMProperty(String name, String valueText) throws DOMException {
		this(name, new CSSValueImpl(valueText), false);
	}

	/**
	 * Creates a property from the text of its value and its priority text.
	 * 
	 * @param priority
	 *            "important" for an important property
	 * @throws DOMException
	 *             SYNTAX_ERR if the text is no CSS value
	 */
	public NonOMProperty(String name, String valueText, String priority)
			throws DOMException {
		this(name, new CSSValueImpl(valueText), priority != null
				&& Property.IMPORTANT.equalsIgnoreCase(priority.trim()));
	}

	/**
	 * Creates a property of the same priority with another name and value.
	 */
	public NonOMProperty copy(String propertyName, CSSValueImpl propertyValue) {
		return new NonOMProperty(propertyName, propertyValue, important);
	}

	public String getName() {
		return name;
	}

	public CSSValueImpl getValue() {
		return value;
	}

	public void setValue(CSSValueImpl value) {
		this.value = value;
	}

	public boolean isImportant() {
		return important;
	}

	public short getNumericalStringValue() {
		return value != null ? value.getNumericalStringValue() : CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	public boolean isNumericalStringValue(short code) {
		return value != null && value.isNumericalStringValue(code);
	}

	/**
	 * An important property ranks above a normal one; otherwise they are equal.
	 */
	public int compareTo(Object o) {
		boolean otherImportant = o instanceof PropertyInterface
				&& ((PropertyInterface) o).isImportant();
		if (important == otherImportant) {
			return 0;
		}
		return important ? 1 : -1;
	}

	// --- node ---

	public AbstractCSSNode getParent() {
		return null;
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
		return NON_OM_NODE;
	}

	void appendCssText(StringBuffer sb) {
		sb.append(name).append(": ");
		if (value != null) {
			value.appendCssText(sb);
		}
		if (important) {
			sb.append(" !important");
		}
	}
}
