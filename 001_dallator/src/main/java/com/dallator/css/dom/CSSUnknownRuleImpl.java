/*
 * An at-rule this object model does not know, kept as its text so that the style sheet reads
 * back as written.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSUnknownRule;

/**
 * Implementation of the DOM <code>CSSUnknownRule</code>.
 */
public class CSSUnknownRuleImpl extends AbstractCSSRule implements CSSUnknownRule,
		Serializable {

	private static final long serialVersionUID = 3583946290012744812L;

	private String text;

	public CSSUnknownRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String text) {
		super(parentStyleSheet, parentRule);
		this.text = text;
	}

	public short getType() {
		return UNKNOWN_RULE;
	}

	public void setCssText(String cssText) throws DOMException {
		CSSUnknownRuleImpl parsed = (CSSUnknownRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_UNKNOWN_RULE);
		text = parsed.text;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append(text);
	}
}
