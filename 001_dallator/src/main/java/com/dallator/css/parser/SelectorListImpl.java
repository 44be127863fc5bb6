/*
 * The comma separated selectors of a style rule. Each selector added learns the list it belongs
 * to, and the list knows its rule, so a selector can reach the rule's declaration and the
 * namespace prefixes of the rule's style sheet.
 */
package com.dallator.css.parser;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * Implementation of the SAC <code>SelectorList</code>.
 */
public class SelectorListImpl implements SelectorList, Serializable {

	private static final long serialVersionUID = 7313376916207026333L;

	/** The selectors, in order. */
	protected final List selectors = new ArrayList();

	private CSSStyleRuleImpl parentStyleRule;

	public int getLength() {
		return selectors.size();
	}

	public Selector item(int index) {
		return (index >= 0 && index < selectors.size()) ? (Selector) selectors.get(index)
				: null;
	}

	/**
	 * Appends a selector and makes this list its list.
	 */
	public void add(Selector selector) {
		selectors.add(selector);
		if (selector instanceof ExtendedSimpleSelector) {
			((ExtendedSimpleSelector) selector).setSelectorList(this);
		}
	}

	/**
	 * @return the style rule of these selectors, or <code>null</code>
	 */
	public CSSStyleRuleImpl getParentStyleRule() {
		return parentStyleRule;
	}

	public void setParentStyleRule(CSSStyleRuleImpl rule) {
		this.parentStyleRule = rule;
	}

	/**
	 * The selectors separated by commas, e.g. "h1, p.note".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < selectors.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(selectors.get(i).toString());
		}
		return sb.toString();
	}
}
