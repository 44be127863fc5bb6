/*
 * The three questions the style resolution puts to any part of the style sheet model that can
 * contribute styles (style sheet lists, sheets, rule lists and rules): which rules apply under a
 * configuration and media, what style an element gets, and what styles the pages get. Each
 * method receives the result gathered so far, may be null, and returns the result extended by
 * its own contribution, so the parts can be asked one after the other.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A part of the style sheet model that contributes styles.
 */
public interface CSSObject {

	/**
	 * Adds the rules that apply under the configuration and the accepted media.
	 * 
	 * @param result
	 *            the rules gathered so far, or <code>null</code>
	 * @return the extended list, or <code>result</code> if nothing applies
	 */
	CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result,
			CSSConfiguration config, MediaAcceptor acceptor);

	/**
	 * Adds the properties of the rules matching the element to the style, by their
	 * specificity and importance.
	 * 
	 * @param result
	 *            the style gathered so far, or <code>null</code>
	 * @param element
	 *            the element
	 * @param dynamicPseudoClasses
	 *            the pseudo-classes and pseudo-elements the style is asked for, or
	 *            <code>null</code> for the element itself
	 * @param pseudoTag
	 *            the default language of the document
	 * @return the extended style, or <code>result</code> if no rule matches
	 */
	ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration result,
			Element element, PseudoClassCombination dynamicPseudoClasses,
			CSSConfiguration config, MediaAcceptor acceptor, String pseudoTag);

	/**
	 * Adds the declarations of the page rules. The map goes from the page name
	 * ({@link CSSPageRuleImpl#DEFAULT_PAGE_NAME} for pages without a name) to a map from the
	 * page selector (<code>null</code>, "first", "left", "right") to a
	 * {@link ComputedCSSMarginOrDeclarationImpl}.
	 * 
	 * @param result
	 *            the page styles gathered so far, or <code>null</code>
	 * @return the extended map, or <code>result</code> if there are no page rules
	 */
	Map getPageStyles(Map result, CSSConfiguration config, MediaAcceptor acceptor);
}
