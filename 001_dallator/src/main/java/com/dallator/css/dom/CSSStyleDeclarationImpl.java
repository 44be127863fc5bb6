/*
 * The declaration block of a rule, or the inline style of an element: the properties in the
 * order they were declared, under their lower case names. A parsed declaration keeps shorthands
 * such as margin as they were written, so its text reads back as written; a lookup for a longhand
 * that only a shorthand declares takes the longhand from the shorthand. The properties are the
 * children of the declaration in the object model, and every change fires an event that travels
 * up to the style sheet. A declaration of a read-only style sheet refuses changes. Computed
 * styles extend this class and keep properties outside of the object model in the same map.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.shorthands.DefaultShortHandProcessor;
import com.dallator.css.parser.CSSOMParser;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Implementation of the DOM <code>CSSStyleDeclaration</code>.
 */
public class CSSStyleDeclarationImpl extends AbstractCSSNode implements
		CSSStyleDeclaration, Serializable {

	private static final long serialVersionUID = -2373755821317100189L;

	/**
	 * The properties by name. Subclasses may keep other objects under names starting with '@'.
	 */
	HashMap propertyMap;

	private AbstractCSSRule parentRule;

	/** Creates an empty declaration that belongs to no rule, e.g. an inline style. */
	public CSSStyleDeclarationImpl() {
		propertyMap = createPropertyMap();
	}

	/**
	 * Creates an empty declaration of a rule.
	 */
	public CSSStyleDeclarationImpl(AbstractCSSRule parentRule) {
		this();
		this.parentRule = parentRule;
	}

	/**
	 * Creates a declaration holding the properties of another one. Properties of the object
	 * model are copied, so they belong to the new declaration; other entries are shared.
	 */
	public CSSStyleDeclarationImpl(CSSStyleDeclarationImpl declaration) {
		this();
		for (Iterator it = declaration.propertyMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof Property) {
				Property property = (Property) value;
				Property copy = new Property(property.getName(), property.getValue() != null ? new CSSValueImpl(
						property.getValue())
						: null, property.isImportant());
				copy.setParentDeclaration(this);
				value = copy;
			}
			propertyMap.put(entry.getKey(), value);
		}
	}

	/**
	 * Creates the map of the properties; it keeps the order of declaration.
	 */
	HashMap createPropertyMap() {
		return new LinkedHashMap();
	}

	// ------------------------------------------------ CSSStyleDeclaration

	public String getCssText() {
		return super.getCssText();
	}

	/**
	 * Appends the properties separated by semicolons, e.g. "color: red; margin: 0".
	 */
	protected void appendCssText(StringBuffer sb) {
		boolean first = true;
		for (Iterator it = getPropertyIterator(); it.hasNext();) {
			Object property = it.next();
			if (property instanceof AbstractCSSNode) {
				if (!first) {
					sb.append("; ");
				}
				((AbstractCSSNode) property).appendCssText(sb);
				first = false;
			}
		}
	}

	/**
	 * Replaces all properties by those of the text. Declarations that do not parse are left
	 * out.
	 */
	public void setCssText(String cssText) throws DOMException {
		checkWritable();
		HashMap old = new LinkedHashMap(propertyMap);
		clearProperties();
		try {
			getParser().parseStyleDeclaration(this,
					new InputSource(new StringReader(cssText != null ? cssText : "")));
		} catch (IOException ex) {
			restoreProperties(old);
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (CSSException ex) {
			restoreProperties(old);
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.CONTENT_REPLACED, null));
	}

	/**
	 * Puts back the properties of a copy of the map taken before a failed replacement.
	 */
	private void restoreProperties(Map old) {
		clearProperties();
		for (Iterator it = old.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() instanceof PropertyInterface) {
				if (entry.getValue() instanceof Property) {
					((Property) entry.getValue()).setParentDeclaration(this);
				}
				propertyMap.put(entry.getKey(), entry.getValue());
			}
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.CONTENT_REPLACED, null));
	}

	/**
	 * Removes all properties without firing events; the subclass with margin rules keeps those.
	 */
	void clearProperties() {
		for (Iterator it = propertyMap.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof PropertyInterface) {
				if (value instanceof Property) {
					((Property) value).setParentDeclaration(null);
				}
				it.remove();
			}
		}
	}

	private CSSOMParser getParser() {
		if (parentRule != null) {
			return parentRule.getParser();
		}
		return new CSSOMParser();
	}

	public String getPropertyValue(String propertyName) {
		CSSValue value = getPropertyCSSValue(propertyName);
		return value != null ? value.getCssText() : "";
	}

	public CSSValue getPropertyCSSValue(String propertyName) {
		PropertyInterface property = getPropertyDeclarationSimple(propertyName);
		return property != null ? property.getValue() : null;
	}

	public String removeProperty(String propertyName) throws DOMException {
		checkWritable();
		Object removed = propertyMap.remove(Property.normalizeName(propertyName));
		if (!(removed instanceof PropertyInterface)) {
			return "";
		}
		if (removed instanceof Property) {
			((Property) removed).setParentDeclaration(null);
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.PROPERTY_REMOVED,
				removed instanceof AbstractCSSNode ? (AbstractCSSNode) removed : null));
		CSSValueImpl value = ((PropertyInterface) removed).getValue();
		return value != null ? value.getCssText() : "";
	}

	public String getPropertyPriority(String propertyName) {
		PropertyInterface property = getPropertyDeclaration(propertyName);
		return property != null && property.isImportant() ? Property.IMPORTANT : "";
	}

	/**
	 * Sets a property from the text of its value. An existing property of the name keeps its
	 * place and takes the new value and priority; an empty value removes the property.
	 * 
	 * @throws DOMException
	 *             SYNTAX_ERR if the value does not parse, NO_MODIFICATION_ALLOWED_ERR
	 *             if the style sheet is read only
	 */
	public void setProperty(String propertyName, String value, String priority)
			throws DOMException {
		checkWritable();
		if (value == null || value.trim().length() == 0) {
			removeProperty(propertyName);
			return;
		}
		CSSValueImpl newValue = new CSSValueImpl(value.trim());
		boolean important = priority != null
				&& Property.IMPORTANT.equalsIgnoreCase(priority.trim());
		String name = Property.normalizeName(propertyName);
		Object existing = propertyMap.get(name);
		if (existing instanceof Property) {
			Property property = (Property) existing;
			newValue.setParentNode(property);
			property.setImportant(important);
			property.setValue(newValue);
		} else {
			addProperty(new Property(name, newValue, important));
		}
	}

	public int getLength() {
		int length = 0;
		for (Iterator it = getPropertyIterator(); it.hasNext();) {
			if (it.next() instanceof PropertyInterface) {
				length++;
			}
		}
		return length;
	}

	public String item(int index) {
		int n = 0;
		for (Iterator it = getPropertyIterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof PropertyInterface && n++ == index) {
				return ((PropertyInterface) value).getName();
			}
		}
		return "";
	}

	public CSSRule getParentRule() {
		return parentRule;
	}

	// ---------------------------------------------------------- extensions

	/**
	 * @return true if the declaration may not be changed
	 */
	public boolean isReadOnly() {
		return parentRule != null && parentRule.styleSheet != null
				&& parentRule.styleSheet.isReadOnly();
	}

	private void checkWritable() throws DOMException {
		if (isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
	}

	/**
	 * The property stored under the name, without any further lookup.
	 */
	public PropertyInterface getPropertyDeclarationRaw(String propertyName) {
		Object value = propertyMap.get(propertyName);
		if (value == null && propertyName != null && !isNormalized(propertyName)) {
			value = propertyMap.get(Property.normalizeName(propertyName));
		}
		return value instanceof PropertyInterface ? (PropertyInterface) value : null;
	}

	private static boolean isNormalized(String name) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c) || Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The property declared under the name. A longhand declared only through a shorthand (e.g.
	 * margin-left through margin) is taken from the shorthand, as a property of the object
	 * model of its own.
	 * 
	 * @return the property, or <code>null</code> if it is not declared
	 */
	public PropertyInterface getPropertyDeclaration(String propertyName) {
		PropertyInterface property = getPropertyDeclarationRaw(propertyName);
		if (property != null) {
			return property;
		}
		String name = Property.normalizeName(propertyName);
		PropertyInterface found = null;
		for (Iterator it = getPropertyIterator(); it.hasNext();) {
			Object value = it.next();
			if (!(value instanceof PropertyInterface)) {
				continue;
			}
			PropertyInterface candidate = (PropertyInterface) value;
			if (candidate.getValue() == null
					|| !DefaultShortHandProcessor.SHORTHAND_PROPERTY_SET.contains(candidate
							.getName())) {
				continue;
			}
			NonOMProperty[] longhands = DefaultShortHandProcessor.SHORTHAND_PROCESSOR
					.resolveShortHandProperty(new NonOMProperty(candidate.getName(),
							candidate.getValue(), candidate.isImportant()));
			if (longhands != null) {
				for (int i = 0; i < longhands.length; i++) {
					if (longhands[i] != null && name.equals(longhands[i].getName())) {
						found = new Property(name, longhands[i].getValue(), longhands[i]
								.isImportant());
					}
				}
			}
		}
		return found;
	}

	/**
	 * The property a lookup by name finds; for a declaration of a style sheet the declared
	 * property. Computed styles resolve inheritance and defaults here.
	 */
	public PropertyInterface getPropertyDeclarationSimple(String propertyName) {
		return getPropertyDeclaration(propertyName);
	}

	/**
	 * The value of {@link #getPropertyDeclarationSimple(String)}, or <code>null</code>.
	 */
	public CSSValue getPropertyCSSValueSimple(String propertyName) {
		PropertyInterface property = getPropertyDeclarationSimple(propertyName);
		return property != null ? property.getValue() : null;
	}

	/**
	 * The text of the value of {@link #getPropertyDeclarationSimple(String)}: the plain text of
	 * a string, URL or identifier, the CSS text of any other value, or the empty string.
	 */
	public String getPropertyValueSimple(String propertyName) {
		PropertyInterface property = getPropertyDeclarationSimple(propertyName);
		return property != null && property.getValue() != null ? property.getValue()
				.getStringValue() : "";
	}

	/**
	 * Iterates over the properties.
	 */
	public Iterator getPropertyIterator() {
		return propertyMap.values().iterator();
	}

	/**
	 * Iterates over the map entries of the properties (name to property); the value of an entry
	 * may be replaced.
	 */
	public Iterator getPropertyEntryIterator() {
		return propertyMap.entrySet().iterator();
	}

	/**
	 * Adds a property of the object model, replacing a property of the same name.
	 */
	public void addProperty(Property property) {
		checkWritable();
		Object old = propertyMap.put(property.getName(), property);
		if (old instanceof Property && old != property) {
			((Property) old).setParentDeclaration(null);
		}
		property.setParentDeclaration(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.PROPERTY_ADDED, property));
	}

	/**
	 * Adds a property as a property of the object model.
	 */
	public void addProperty(NonOMProperty property) {
		addProperty(new Property(property.getName(), property.getValue(), property
				.isImportant()));
	}

	/**
	 * Adds a property of either kind.
	 */
	public void addProperty(PropertyInterface property) {
		if (property instanceof NonOMProperty) {
			addProperty((NonOMProperty) property);
		} else if (property instanceof Property) {
			addProperty((Property) property);
		} else if (property != null) {
			addProperty(new Property(property.getName(), property.getValue(), property
					.isImportant()));
		}
	}

	/**
	 * Adds all properties of another declaration, replacing those of the same name.
	 */
	public void addStyle(CSSStyleDeclarationImpl declaration) {
		if (declaration == null || declaration == this) {
			return;
		}
		for (Iterator it = declaration.getPropertyIterator(); it.hasNext();) {
			PropertyInterface property = (PropertyInterface) it.next();
			addProperty(new Property(property.getName(),
					property.getValue() != null ? new CSSValueImpl(property.getValue()) : null,
					property.isImportant()));
		}
	}

	/**
	 * Adds those properties of another declaration that this one does not declare.
	 */
	public void addMissingProperties(CSSStyleDeclarationImpl declaration) {
		if (declaration == null || declaration == this) {
			return;
		}
		for (Iterator it = declaration.getPropertyIterator(); it.hasNext();) {
			PropertyInterface property = (PropertyInterface) it.next();
			if (getPropertyDeclarationRaw(property.getName()) == null) {
				addProperty(new Property(property.getName(),
						property.getValue() != null ? new CSSValueImpl(property.getValue())
								: null, property.isImportant()));
			}
		}
	}

	/**
	 * Removes the properties of the given names.
	 */
	public void removeProperties(String[] propertyNames) {
		for (int i = 0; i < propertyNames.length; i++) {
			removeProperty(propertyNames[i]);
		}
	}

	/**
	 * Keeps only the properties whose names are in the set.
	 */
	public void restrict(Set propertyNames) {
		checkWritable();
		for (Iterator it = propertyMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() instanceof PropertyInterface
					&& !propertyNames.contains(entry.getKey())) {
				Object removed = entry.getValue();
				if (removed instanceof Property) {
					((Property) removed).setParentDeclaration(null);
				}
				it.remove();
				fireEvent(new StyleChangeEvent(this, StyleChangeEvent.PROPERTY_REMOVED,
						removed instanceof AbstractCSSNode ? (AbstractCSSNode) removed : null));
			}
		}
	}

	/**
	 * Sets the value of a property, adding the property if there is none.
	 */
	protected void putPropertyValue(String name, CSSValueImpl value) {
		Object existing = propertyMap.get(Property.normalizeName(name));
		if (existing instanceof Property) {
			((Property) existing).setValue(value);
		} else {
			addProperty(new Property(name, value));
		}
	}

	// --------------------------------------------------------------- node

	public AbstractCSSNode getParent() {
		return parentRule;
	}

	void setParentRule(AbstractCSSRule rule) {
		this.parentRule = rule;
	}

	public AbstractCSSNode getFirstChild() {
		for (Iterator it = propertyMap.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof AbstractCSSNode && isChild(value)) {
				return (AbstractCSSNode) value;
			}
		}
		return null;
	}

	/**
	 * Whether an entry of the map is a node of the object model below this declaration.
	 */
	boolean isChild(Object value) {
		return value instanceof Property;
	}

	AbstractCSSNode getChildBefore(AbstractCSSNode child) {
		AbstractCSSNode previous = null;
		for (Iterator it = propertyMap.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value == child) {
				return previous;
			}
			if (isChild(value)) {
				previous = (AbstractCSSNode) value;
			}
		}
		return null;
	}

	AbstractCSSNode getChildAfter(AbstractCSSNode child) {
		boolean found = false;
		for (Iterator it = propertyMap.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (found && isChild(value)) {
				return (AbstractCSSNode) value;
			}
			if (value == child) {
				found = true;
			}
		}
		return null;
	}

	public AbstractCSSNode getPreviousSibling() {
		return null;
	}

	public AbstractCSSNode getNextSibling() {
		return null;
	}

	public int getCSSOMType() {
		return STYLE_DECLARATION_NODE;
	}
}
