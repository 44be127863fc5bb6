/*
 * The declaration of an @page rule: properties and the margin rules of the page in one block.
 * The margin rules stand in the same map as the properties, under '@' and their lower case margin
 * box name, so each box has one rule; the property views of the declaration skip them. In the
 * object model the properties and margin rules are the children of the declaration, in the order
 * they were declared, and the text lists the properties before the margin rules.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.MarginPropertyIterator;

import java.util.Iterator;

/**
 * Declaration of properties and margin rules.
 */
public class CSSMarginOrDeclarationImpl extends CSSStyleDeclarationImpl implements
		CSSMarginOrDeclaration {

	private static final long serialVersionUID = -6285412066712931565L;

	public CSSMarginOrDeclarationImpl() {
		super();
	}

	public CSSMarginOrDeclarationImpl(AbstractCSSRule parentRule) {
		super(parentRule);
	}

	static String marginKey(String margin) {
		return "@" + margin.toLowerCase();
	}

	public void addMarginRule(CSSMarginRuleImpl rule) {
		if (isReadOnly()) {
			throw new DOMExceptionImpl(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		Object old = propertyMap.put(marginKey(rule.getMargin()), rule);
		if (old instanceof CSSMarginRuleImpl && old != rule) {
			((CSSMarginRuleImpl) old).setParentDeclaration(null);
		}
		rule.setParentDeclaration(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_INSERTED, rule));
	}

	public CSSMarginRuleImpl getMarginRule(String margin) {
		return (CSSMarginRuleImpl) propertyMap.get(marginKey(margin));
	}

	/**
	 * Removes a margin rule of this declaration.
	 */
	public void removeMarginRule(CSSMarginRuleImpl rule) {
		if (isReadOnly()) {
			throw new DOMExceptionImpl(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		String key = marginKey(rule.getMargin());
		if (propertyMap.get(key) == rule) {
			propertyMap.remove(key);
			rule.setParentDeclaration(null);
			fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_REMOVED, rule));
		}
	}

	public Iterator getMarginIterator() {
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), false, false);
	}

	public Iterator getPropertyIterator() {
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, false);
	}

	public Iterator getPropertyEntryIterator() {
		return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, true);
	}

	boolean isChild(Object value) {
		return value instanceof Property || value instanceof CSSMarginRuleImpl;
	}

	protected void appendCssText(StringBuffer sb) {
		super.appendCssText(sb);
		String separator = getLength() == 0 ? "" : "; ";
		for (Iterator it = getMarginIterator(); it.hasNext();) {
			CSSMarginRuleImpl rule = (CSSMarginRuleImpl) it.next();
			sb.append(separator);
			rule.appendCssText(sb);
			separator = " ";
		}
	}

	public int getCSSOMType() {
		return MIXED_DECLARATION_NODE;
	}
}
