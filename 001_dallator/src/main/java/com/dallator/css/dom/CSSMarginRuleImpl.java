/*
 * A margin rule of a page, e.g. "@top-left { content: counter(page) }", standing in the
 * declaration of an @page rule. Its single child in the object model is its declaration; its
 * parent is the page declaration it was added to. The margin box names map to the codes
 * CSS_AT_TOP_NUM to CSS_AT_BOTTOM_RIGHT_CORNER_NUM of CSSPropertyConstants, which decide the
 * default alignment of the box's content.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;

/**
 * Implementation of a page margin rule.
 */
public class CSSMarginRuleImpl extends AbstractCSSRule implements CSSMarginRule,
		Serializable {

	private static final long serialVersionUID = -3451802719457815745L;

	private static final Map MARGIN_TYPES = new HashMap();

	static {
		Object[] types = { CSSPropertyConstants.CSS_AT_TOP,
				CSSPropertyConstants.CSS_AT_TOP_NUM,
				CSSPropertyConstants.CSS_AT_TOP_LEFT_CORNER,
				CSSPropertyConstants.CSS_AT_TOP_LEFT_CORNER_NUM,
				CSSPropertyConstants.CSS_AT_TOP_LEFT,
				CSSPropertyConstants.CSS_AT_TOP_LEFT_NUM,
				CSSPropertyConstants.CSS_AT_TOP_CENTER,
				CSSPropertyConstants.CSS_AT_TOP_CENTER_NUM,
				CSSPropertyConstants.CSS_AT_TOP_RIGHT,
				CSSPropertyConstants.CSS_AT_TOP_RIGHT_NUM,
				CSSPropertyConstants.CSS_AT_TOP_RIGHT_CORNER,
				CSSPropertyConstants.CSS_AT_TOP_RIGHT_CORNER_NUM,
				CSSPropertyConstants.CSS_AT_LEFT_TOP,
				CSSPropertyConstants.CSS_AT_LEFT_TOP_NUM,
				CSSPropertyConstants.CSS_AT_LEFT_MIDDLE,
				CSSPropertyConstants.CSS_AT_LEFT_MIDDLE_NUM,
				CSSPropertyConstants.CSS_AT_LEFT_BOTTOM,
				CSSPropertyConstants.CSS_AT_LEFT_BOTTOM_NUM,
				CSSPropertyConstants.CSS_AT_RIGHT_TOP,
				CSSPropertyConstants.CSS_AT_RIGHT_TOP_NUM,
				CSSPropertyConstants.CSS_AT_RIGHT_MIDDLE,
				CSSPropertyConstants.CSS_AT_RIGHT_MIDDLE_NUM,
				CSSPropertyConstants.CSS_AT_RIGHT_BOTTOM,
				CSSPropertyConstants.CSS_AT_RIGHT_BOTTOM_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM,
				CSSPropertyConstants.CSS_AT_BOTTOM_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_CORNER,
				CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_CORNER_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM_LEFT,
				CSSPropertyConstants.CSS_AT_BOTTOM_LEFT_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM_CENTER,
				CSSPropertyConstants.CSS_AT_BOTTOM_CENTER_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT,
				CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_NUM,
				CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_CORNER,
				CSSPropertyConstants.CSS_AT_BOTTOM_RIGHT_CORNER_NUM };
		for (int i = 0; i < types.length; i += 2) {
			MARGIN_TYPES.put(types[i], types[i + 1]);
		}
	}

	/** The name of the margin box, e.g. "top-left". */
	String marginName;

	/** The declaration of the rule. */
	CSSStyleDeclarationImpl style;

	private CSSMarginOrDeclarationImpl parentDeclaration;

	/**
	 * @param parentStyleSheet
	 *            the style sheet of the rule
	 * @param parentRule
	 *            the page rule, or <code>null</code>
	 * @param margin
	 *            the name of the margin box
	 */
	public CSSMarginRuleImpl(CSSStyleSheetImpl parentStyleSheet, CSSRule parentRule,
			String margin) {
		super(parentStyleSheet, parentRule);
		this.marginName = margin != null ? margin.toLowerCase() : null;
		this.style = new CSSMarginOrDeclarationImpl(this);
	}

	/**
	 * Returns the code of a margin box name, or {@link CSSPropertyConstants#CSS_UNKNOWN_NUM}.
	 */
	public static short getMarginType(String margin) {
		Short type = margin != null ? (Short) MARGIN_TYPES.get(margin.toLowerCase()) : null;
		return type != null ? type.shortValue() : CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	/**
	 * Whether a name is the name of a margin box.
	 */
	public static boolean isMarginName(String margin) {
		return getMarginType(margin) != CSSPropertyConstants.CSS_UNKNOWN_NUM;
	}

	public short getType() {
		return MARGIN_RULE;
	}

	public String getMargin() {
		return marginName;
	}

	public CSSStyleDeclarationImpl getStyle() {
		return style;
	}

	public String getCssText() {
		return super.getCssText();
	}

	public void setCssText(String cssText) throws DOMException {
		CSSMarginRuleImpl parsed = (CSSMarginRuleImpl) setCssText(cssText,
				DOMExceptionImpl.EXPECTING_MARGIN_RULE);
		marginName = parsed.marginName;
		style = parsed.style;
		style.setParentRule(this);
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_CHANGED, null));
	}

	void appendCssText(StringBuffer sb) {
		sb.append('@').append(marginName).append(" { ");
		style.appendCssText(sb);
		sb.append(" }");
	}

	void setParentDeclaration(CSSMarginOrDeclarationImpl declaration) {
		this.parentDeclaration = declaration;
	}

	// --- node ---

	public AbstractCSSNode getParent() {
		return parentDeclaration != null ? parentDeclaration : super.getParent();
	}

	public AbstractCSSNode getFirstChild() {
		return style;
	}

	public AbstractCSSNode getLastChild() {
		return getFirstChild();
	}

	public AbstractCSSNode getPreviousSibling() {
		return parentDeclaration != null ? parentDeclaration.getChildBefore(this) : super
				.getPreviousSibling();
	}

	public AbstractCSSNode getNextSibling() {
		return parentDeclaration != null ? parentDeclaration.getChildAfter(this) : super
				.getNextSibling();
	}
}
