/*
 * The rules of a style sheet or of a media rule, in order. The list owns its rules: a rule added
 * here knows the list as its parent, finds its siblings through it and sends its change events
 * up through it. Insertions and deletions fire events themselves.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * Implementation of the DOM <code>CSSRuleList</code>.
 */
public class CSSRuleListImpl extends AbstractCSSObjectList implements CSSRuleList,
		Serializable {

	private static final long serialVersionUID = -2867624738357669436L;

	private final List rules = new ArrayList();

	private AbstractCSSNode owner;

	public CSSRuleListImpl() {
	}

	/**
	 * @param owner
	 *            the style sheet or rule holding the list
	 */
	public CSSRuleListImpl(AbstractCSSNode owner) {
		this.owner = owner;
	}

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
		insert(rule, rules.size());
	}

	/**
	 * Inserts a rule at the index; an index beyond the end appends.
	 */
	public void insert(CSSRule rule, int index) {
		int position = Math.max(0, Math.min(index, rules.size()));
		rules.add(position, rule);
		if (rule instanceof AbstractCSSRule) {
			((AbstractCSSRule) rule).setParentList(this);
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_INSERTED,
				rule instanceof AbstractCSSNode ? (AbstractCSSNode) rule : null));
	}

	/**
	 * Removes the rule at the index.
	 */
	public void delete(int index) {
		if (index < 0 || index >= rules.size()) {
			throw new DOMExceptionImpl(org.w3c.dom.DOMException.INDEX_SIZE_ERR,
					DOMExceptionImpl.INDEX_OUT_OF_BOUNDS, Integer.toString(index));
		}
		CSSRule rule = (CSSRule) rules.remove(index);
		if (rule instanceof AbstractCSSRule
				&& ((AbstractCSSRule) rule).parentList == this) {
			((AbstractCSSRule) rule).setParentList(null);
		}
		fireEvent(new StyleChangeEvent(this, StyleChangeEvent.RULE_REMOVED,
				rule instanceof AbstractCSSNode ? (AbstractCSSNode) rule : null));
	}

	/**
	 * Removes a rule of the list; a rule that is not in the list is ignored.
	 */
	public void delete(CSSRule rule) {
		int index = positionOf(rule);
		if (index >= 0) {
			delete(index);
		}
	}

	/**
	 * Removes all rules.
	 */
	public void clear() {
		while (!rules.isEmpty()) {
			delete(rules.size() - 1);
		}
	}

	private int positionOf(Object rule) {
		for (int i = 0; i < rules.size(); i++) {
			if (rules.get(i) == rule) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the position of the rule in the list, or -1 if it is not in the
	 *         list
	 */
	public int indexOf(AbstractCSSNode node) {
		return positionOf(node);
	}

	void setOwner(AbstractCSSNode owner) {
		this.owner = owner;
	}

	public AbstractCSSNode getParent() {
		return owner;
	}

	public AbstractCSSNode getFirstChild() {
		return getItem(0);
	}

	public int getCSSOMType() {
		return RULELIST_NODE;
	}

	/**
	 * The rules, one per line.
	 */
	void appendCssText(StringBuffer sb) {
		for (int i = 0; i < rules.size(); i++) {
			if (i > 0) {
				sb.append('\n');
			}
			((AbstractCSSNode) rules.get(i)).appendCssText(sb);
		}
	}
}
