/*
 * An @charset rule naming the encoding of a style sheet.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSRule;

/**
 * Implementation of the DOM <code>CSSCharsetRule</code>.
 */
public class CSSCharsetRuleImpl extends AbstractCSSRule implements CSSCharsetRule,
		Serializable {

	private static final long serialVersionUID = -2472209213089007127L;

	private String encoding;

	public CSSCharsetRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String encoding) {
		super(parentStyleSheet, parentRule);
		this.encoding = encoding;
	}

	public short getType() {
		return CHARSET_RULE;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * A rule with no style sheet can always be changed; the read-only check applies only to an
	 * attached sheet.
	 */
	public void setEncoding(String encoding) throws DOMException {
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		this.encoding = encoding;
		// The event is fired after the field is set, so listeners reading the rule see the new
		// encoding.
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	public void setCssText(String cssText) throws DOMException {
		CSSCharsetRuleImpl parsed = (CSSCharsetRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_CHARSET_RULE);
		// Only the encoding is taken from the parsed rule, so this object keeps its own parent
		// sheet and parent rule.
		encoding = parsed.encoding;
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		// For example, the encoding UTF-8 gives @charset "UTF-8"; with no escaping of the value.
		sb.append("@charset \"").append(encoding).append("\";");
	}
}
