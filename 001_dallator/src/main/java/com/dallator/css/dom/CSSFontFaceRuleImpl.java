/*
 * An @font-face rule: a declaration of font descriptors (font-family, src, ...). It contributes
 * no styles to elements; its single child in the object model is its declaration.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Implementation of the DOM <code>CSSFontFaceRule</code>.
 */
public class CSSFontFaceRuleImpl extends AbstractCSSRule implements CSSFontFaceRule,
		Serializable {

	private static final long serialVersionUID = 6417838009296478722L;

	private CSSStyleDeclarationImpl style;

	public CSSFontFaceRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule) {
		super(parentStyleSheet, parentRule);
		this.style = new CSSStyleDeclarationImpl(this);
	}

	public short getType() {
		return FONT_FACE_RULE;
	}

	public CSSStyleDeclaration getStyle() {
		return style;
	}

	public void setCssText(String cssText) throws DOMException {
		CSSFontFaceRuleImpl parsed = (CSSFontFaceRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_FONT_FACE_RULE);
		style = parsed.style;
		style.setParentRule(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append("@font-face { ");
		int length = sb.length();
		style.appendCssText(sb);
		sb.append(sb.length() > length ? " }" : "}");
	}

	public AbstractCSSNode getFirstChild() {
		return style;
	}
}
