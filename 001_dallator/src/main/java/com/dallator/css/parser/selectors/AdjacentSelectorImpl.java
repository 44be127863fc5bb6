/*
 * The adjacent sibling combinator "A + B": the element must match B and the element sibling
 * right before it must match A. Inserting or removing a sibling can change the match, so the
 * selector depends on its context.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Adjacent sibling combinator (<code>previous + element</code>).
 */
public final class AdjacentSelectorImpl extends RelationshipSelector implements
		SiblingSelector, Serializable {

	private static final long serialVersionUID = 2271307961578567312L;

	/**
	 * @param previousSelector
	 *            the selector of the preceding sibling
	 * @param selector
	 *            the selector of the element
	 */
	public AdjacentSelectorImpl(Selector previousSelector, SimpleSelector selector) {
		super(previousSelector, selector);
	}

	public short getSelectorType() {
		return Selector.SAC_DIRECT_ADJACENT_SELECTOR;
	}

	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	/**
	 * @return the selector of the preceding sibling
	 */
	public Selector getSelector() {
		return getRelatedSelector();
	}

	/**
	 * @return the selector of the element itself
	 */
	public SimpleSelector getSiblingSelector() {
		return getMainSelector();
	}

	boolean coversRelation(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		Element previous = ModificationData.previousElementSibling(removal, scope);
		return previous != null
				&& getRelatedSelector().coversNode(previous, removal, configuration,
						namespaces, cssType);
	}

	/**
	 * The element after the scope, if the main selector covers it.
	 */
	Set addRelated(Element scope, MutationEvent removal, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		Element next = ModificationData.nextElementSibling(removal, scope);
		if (next != null
				&& getMainSelector().coversNode(next, removal, configuration, namespaces,
						cssType)) {
			set = ensureSet(set);
			set.add(next);
		}
		return set;
	}

	String getCombinator() {
		return " + ";
	}
}
