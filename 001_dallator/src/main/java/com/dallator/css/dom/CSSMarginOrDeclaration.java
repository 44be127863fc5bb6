/*
 * A declaration that holds, besides properties, the margin rules of a page (@top-left and the
 * other boxes around a page), as the declaration of an @page rule does.
 */
package com.dallator.css.dom;

import java.util.Iterator;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Declaration with properties and margin rules.
 */
public interface CSSMarginOrDeclaration extends CSSStyleDeclaration {

	/**
	 * @return an iterator over the margin rules
	 */
	Iterator getMarginIterator();

	/**
	 * @return the margin rule of the given margin box name, or
	 *         <code>null</code>
	 */
	CSSMarginRuleImpl getMarginRule(String margin);

	/**
	 * Adds a margin rule, replacing a rule of the same margin box.
	 */
	void addMarginRule(CSSMarginRuleImpl rule);
}
