/*
 * A property of a declaration in a parsed style sheet: name, value and priority, held as a node
 * of the object model. Its parent is the declaration, its only child the value, and its siblings
 * are the other properties of the declaration in their order. Changing the value or the priority
 * fires a change event that travels up to the style sheet. A property made from text whose value
 * does not parse has no value.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;

/**
 * A property of the CSS object model.
 */
public class Property extends AbstractCSSNode implements PropertyInterface, Serializable {

	private static final long serialVersionUID = 4219093713596813735L;

	/** The priority text of important properties. */
	public static final String IMPORTANT = "important";

	private static final Pattern IMPORTANT_SUFFIX = Pattern.compile(
			"!\\s*important\\s*$", Pattern.CASE_INSENSITIVE);

	private final String name;

	private CSSValueImpl value;

	private boolean important;

	private CSSStyleDeclarationImpl parentDeclaration;

	/**
	 * @param name
	 *            the property name
	 * @param value
	 *            the value
	 * @param important
	 *            whether the property is declared <code>!important</code>
	 */
	public Property(String name, CSSValueImpl value, boolean important) {
		this.name = normalizeName(name);
		this.value = value;
		this.important = important;
		if (value != null && value.getParent() == null) {
			value.setParentNode(this);
		}
	}

	public Property(String name, CSSValueImpl value) {
		this(name, value, false);
	}

	/**
	 * Creates a property from the text of its value, which may end with
	 * <code>!important</code>. If the text is no CSS value the property has no value.
	 */
	public Property(String name, String valueText) {
		this.name = normalizeName(name);
		String text = valueText != null ? valueText.trim() : "";
		Matcher matcher = IMPORTANT_SUFFIX.matcher(text);
		if (matcher.find()) {
			this.important = true;
			text = text.substring(0, matcher.start()).trim();
		}
		try {
			this.value = new CSSValueImpl(text);
			this.value.setParentNode(this);
		} catch (DOMException ex) {
			this.value = null;
		}
	}

	static String normalizeName(String name) {
		return name != null ? name.trim().toLowerCase().intern() : null;
	}

	public String getName() {
		return name;
	}

	public CSSValueImpl getValue() {
		return value;
	}

	/**
	 * Replaces the value and fires a change event.
	 */
	public void setValue(CSSValueImpl value) {
		this.value = value;
		if (value != null && value.getParent() == null) {
			value.setParentNode(this);
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.PROPERTY_CHANGED, null));
	}

	public boolean isImportant() {
		return important;
	}

	/**
	 * Changes the priority and fires a change event.
	 */
	public void setImportant(boolean important) {
		if (this.important != important) {
			this.important = important;
			fireEvent(new StyleChangeEvent(this, StyleChangeEvent.PROPERTY_CHANGED, null));
		}
	}

	public short getNumericalStringValue() {
		return value != null ? value.getNumericalStringValue() : CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	public boolean isNumericalStringValue(short code) {
		return value != null && value.isNumericalStringValue(code);
	}

	void setParentDeclaration(CSSStyleDeclarationImpl declaration) {
		this.parentDeclaration = declaration;
	}

	// --- node ---

	public AbstractCSSNode getParent() {
		return parentDeclaration;
	}

	public AbstractCSSNode getFirstChild() {
		return value;
	}

	public AbstractCSSNode getPreviousSibling() {
		return parentDeclaration != null ? parentDeclaration.getChildBefore(this) : null;
	}

	public AbstractCSSNode getNextSibling() {
		return parentDeclaration != null ? parentDeclaration.getChildAfter(this) : null;
	}

	public int getCSSOMType() {
		return PROPERTY_NODE;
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
