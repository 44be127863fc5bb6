/*
 * Base for list nodes whose children are style sheet objects: it answers the three CSSObject
 * lookups by asking each child in index order. The result gathered so far is handed to a child,
 * and the child's return value replaces it before the next child is asked. Later children
 * therefore work on whatever earlier ones produced. Children that are not CSSObject instances are
 * skipped.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Helper class helps to delegate invocations of the
 * <code>getApplyingRules(), getStyle()</code> and
 * <code>getPageStyles()</code> methods to child nodes.
 * 
 */
public abstract class AbstractCSSObjectList extends AbstractCSSNode implements
		CSSObject, Serializable {

	abstract int getLength();

	abstract AbstractCSSNode getItem(int childNo);

	public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl result,
			CSSConfiguration config, MediaAcceptor acceptor) {
		int length = getLength();
		for (int i = 0; i < length; i++) {
			AbstractCSSNode child = getItem(i);
			if (child instanceof CSSObject) {
				result = ((CSSObject) child).getApplyingRules(result, config,
						acceptor);
			}
		}
		return result;
	}

	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration result, Element element,
			PseudoClassCombination dynamicPseudoClasses,
			CSSConfiguration config, MediaAcceptor acceptor, String pseudoTag) {
		int length = getLength();
		for (int i = 0; i < length; i++) {
			AbstractCSSNode child = getItem(i);
			if (child instanceof CSSObject) {
				result = ((CSSObject) child).getStyle(result, element,
						dynamicPseudoClasses, config, acceptor, pseudoTag);
			}
		}
		return result;
	}

	public Map getPageStyles(Map result, CSSConfiguration config,
			MediaAcceptor acceptor) {
		int length = getLength();
		for (int i = 0; i < length; i++) {
			AbstractCSSNode child = getItem(i);
			if (child instanceof CSSObject) {
				result = ((CSSObject) child).getPageStyles(result, config,
						acceptor);
			}
		}

		return result;
	}

	/**
	 * A list node has no siblings of its own, so both sibling links are always null.
	 */
	public AbstractCSSNode getPreviousSibling() {
		return null;
	}

	public AbstractCSSNode getNextSibling() {
		return null;
	}

}
