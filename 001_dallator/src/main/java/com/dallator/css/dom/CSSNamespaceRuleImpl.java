/*
 * An @namespace rule: binds a prefix (or, without a prefix, the default namespace) to a namespace
 * URI for the selectors of its style sheet.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;

/**
 * A namespace declaration of a style sheet.
 */
public class CSSNamespaceRuleImpl extends AbstractCSSRule implements Serializable {

	private static final long serialVersionUID = -7547683218470536305L;

	/** The rule type of namespace rules, beyond the types of CSSRule. */
	public static final short NAMESPACE_RULE = 10;

	private String prefix;

	private String namespaceURI;

	/**
	 * @param prefix
	 *            the prefix, or <code>null</code> for the default namespace
	 * @param namespaceURI
	 *            the namespace URI
	 */
	public CSSNamespaceRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String prefix, String namespaceURI) {
		super(parentStyleSheet, parentRule);
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	public short getType() {
		return NAMESPACE_RULE;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	/**
	 * Replaces the binding; the namespace map of the style sheet follows.
	 */
	public void setCssText(String cssText) throws DOMException {
		CSSNamespaceRuleImpl parsed = (CSSNamespaceRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_NAMESPACE_RULE);
		if (styleSheet != null) {
			styleSheet.removeNamespace(prefix);
			styleSheet.addNamespace(parsed.prefix, parsed.namespaceURI);
		}
		prefix = parsed.prefix;
		namespaceURI = parsed.namespaceURI;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append("@namespace ");
		if (prefix != null) {
			sb.append(prefix).append(' ');
		}
		sb.append("url(\"").append(namespaceURI).append("\");");
	}
}
