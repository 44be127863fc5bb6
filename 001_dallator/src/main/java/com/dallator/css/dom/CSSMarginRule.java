/*
 * A rule for one of the margin boxes of a page, e.g. "@top-center { content: 'Title' }", which
 * stands inside an @page rule. It also holds the vertical-align keywords that the computed style
 * of a margin box gets by default.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * A page margin rule.
 */
public interface CSSMarginRule extends CSSRule {

	/** The rule type of margin rules, beyond the types of CSSRule. */
	short MARGIN_RULE = 106;

	CSSValueImpl VALUE_TOP = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "top"));

	CSSValueImpl VALUE_MIDDLE = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "middle"));

	CSSValueImpl VALUE_BOTTOM = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "bottom"));

	/**
	 * @return the name of the margin box, e.g. "top-left"
	 */
	String getMargin();

	/**
	 * @return the declaration of the rule
	 */
	CSSStyleDeclaration getStyle();
}
