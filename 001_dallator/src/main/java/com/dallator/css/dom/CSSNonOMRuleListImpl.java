/*
 * A list of rules gathered from anywhere, e.g. the rules that apply to a document from all of its
 * style sheets in cascade order. Unlike CSSRuleListImpl it does not own its rules: they keep
 * their style sheets and lists, and the list fires no events.
 */
package com.dallator.css.dom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * A list of rules outside of the CSS object model.
 */
public class CSSNonOMRuleListImpl extends AbstractCSSObjectList implements CSSRuleList,
		Serializable {

	private static final long serialVersionUID = 4406458958339698587L;

	private final List rules = new ArrayList();

	public int getLength() {
		return rules.size();
	}

	public CSSRule item(int index) {
		return (index >= 0 && index < rules.size()) ? (CSSRule) rules.get(index) : null;
	}

	public AbstractCSSNode getItem(int index) {
		return (AbstractCSSNode) item(index);
	}

	/**
	 * Appends a rule.
	 */
	public void add(CSSRule rule) {
		rules.add(rule);
	}

	/**
	 * Appends the rules of another list.
	 */
	public void add(CSSNonOMRuleListImpl list) {
		if (list != null) {
			rules.addAll(list.rules);
		}
	}

	/**
	 * Removes a rule; a rule that is not in the list is ignored.
	 */
	public void delete(CSSRule rule) {
		rules.remove(rule);
	}

	public AbstractCSSNode getParent() {
		return null;
	}

	/**
	 * The rules stay children of their own lists, so this list reaches them by position only.
	 */
	public AbstractCSSNode getFirstChild() {
		return getItem(0);
	}

	public AbstractCSSNode getChild(int childNumber) {
		return getItem(childNumber);
	}

	public int getChildCount() {
		return rules.size();
	}

	public int getCSSOMType() {
		return NON_OM_NODE;
	}

	void appendCssText(StringBuffer sb) {
		for (int i = 0; i < rules.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			((AbstractCSSNode) rules.get(i)).appendCssText(sb);
		}
	}
}
