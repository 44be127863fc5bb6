/*
 * An @media rule: a media list and the rules that apply only on those media. Its single child in
 * the object model is its rule list. It passes the questions for styles on to its rules when it
 * is enabled and its media list covers the current medium.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * Implementation of the DOM <code>CSSMediaRule</code>.
 */
public class CSSMediaRuleImpl extends AbstractEmbeddedCSSRule implements CSSMediaRule,
		Serializable {

	private static final long serialVersionUID = 1427393012838045347L;

	private CSSRuleListImpl cssRules;

	/**
	 * @param parentStyleSheet
	 *            the style sheet of the rule
	 * @param parentRule
	 *            the rule holding this one, or <code>null</code>
	 * @param media
	 *            the media of the rule
	 */
	public CSSMediaRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			MediaListImpl media) {
		super(parentStyleSheet, parentRule, media != null ? media : new MediaListImpl());
		this.cssRules = new CSSRuleListImpl(this);
	}

	public short getType() {
		return MEDIA_RULE;
	}

	CSSObject getCSSObject() {
		return cssRules;
	}

	public CSSRuleList getCssRules() {
		return cssRules;
	}

	/**
	 * Parses a rule and inserts it at the index.
	 * 
	 * @return the index of the inserted rule
	 */
	public int insertRule(String rule, int index) throws DOMException {
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		if (index < 0 || index > cssRules.getLength()) {
			throw new DOMExceptionImpl(DOMException.INDEX_SIZE_ERR,
					DOMExceptionImpl.INDEX_OUT_OF_BOUNDS, Integer.toString(index));
		}
		try {
			CSSRule parsed = getParser().parseRuleIn(new InputSource(new StringReader(rule)),
					styleSheet, this);
			if (parsed == null) {
				throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
						DOMExceptionImpl.SYNTAX_ERROR, rule);
			}
			cssRules.insert(parsed, index);
			return index;
		} catch (CSSException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		} catch (IOException ex) {
			throw new DOMExceptionImpl(DOMException.SYNTAX_ERR,
					DOMExceptionImpl.SYNTAX_ERROR, ex.getMessage());
		}
	}

	public void deleteRule(int index) throws DOMException {
		if (styleSheet != null && styleSheet.isReadOnly()) {
			throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
					DOMExceptionImpl.READ_ONLY_STYLE_SHEET);
		}
		cssRules.delete(index);
	}

	public void setCssText(String cssText) throws DOMException {
		CSSMediaRuleImpl parsed = (CSSMediaRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_MEDIA_RULE);
		cssRules = parsed.cssRules;
		cssRules.setOwner(this);
		for (int i = 0; i < cssRules.getLength(); i++) {
			((AbstractCSSRule) cssRules.item(i)).parentRule = this;
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append("@media ").append(mediaList.getMediaText()).append(" {\n");
		if (cssRules.getLength() > 0) {
			cssRules.appendCssText(sb);
			sb.append('\n');
		}
		sb.append('}');
	}

	public AbstractCSSNode getFirstChild() {
		return cssRules;
	}
}
