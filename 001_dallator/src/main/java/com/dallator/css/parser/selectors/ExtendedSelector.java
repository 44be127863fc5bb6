/*
 * Common base of the selectors and conditions of this package. Besides telling whether an element
 * is covered, each part reports its specificity, the kinds of document change it depends on
 * (attributes, the tree around the element, character data) and how an attribute change flips its
 * match on the changed element, so that a style engine re-examines only what a change can affect.
 * The text of a part is its selector syntax.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * A selector or condition that can match DOM elements.
 */
public abstract class ExtendedSelector {

	/** The match state of an element did not change. */
	public static final int MATCH_UNCHANGED = 0;

	/** The element matches now and did not before. */
	public static final int MATCH_ADDED = 1;

	/** The element matched before and does not now. */
	public static final int MATCH_REMOVED = -1;

	/**
	 * @return a new instance holding the specificity of this part
	 */
	public abstract SpecificityImpl getSpecificity();

	/**
	 * True if this selector requires a full context to check if a node matches, i.e. whether
	 * inserting or removing nodes around an element can change its match.
	 */
	public boolean isContextDependentSelector() {
		return false;
	}

	/**
	 * True if the match depends on the character data of the element's children.
	 */
	public boolean isCharacterDataDependentSelector() {
		return false;
	}

	/**
	 * True if the match depends on attribute values.
	 */
	public boolean isAttributeSelector() {
		return false;
	}

	/**
	 * Checks whether the element is covered by this part.
	 * 
	 * @param scope
	 *            the element
	 * @param removal
	 *            an insertion or removal event whose node is to be taken as
	 *            absent from the tree, or <code>null</code>
	 * @param configuration
	 *            decides which attributes are ids, classes and languages and
	 *            whether names compare with case
	 * @param namespaces
	 *            the namespace prefixes of the style sheet, mapped to their URIs
	 * @param cssType
	 *            the default language
	 */
	public abstract boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType);

	/**
	 * Checks whether the element is covered by this part, in the tree as it is.
	 */
	public final boolean coversNode(Element scope, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return coversNode(scope, null, configuration, namespaces, cssType);
	}

	/**
	 * Returns how an attribute change flips the match of the element that owns the attribute:
	 * {@link #MATCH_ADDED}, {@link #MATCH_REMOVED} or {@link #MATCH_UNCHANGED}. Parts that do
	 * not depend on attributes never change.
	 */
	int changeMatchState(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return MATCH_UNCHANGED;
	}

	/**
	 * Whether an attribute change flips the match of its owner element.
	 */
	boolean isAffectedBy(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return changeMatchState(event, configuration, namespaces, cssType) != MATCH_UNCHANGED;
	}

	/**
	 * Collects the elements whose match an attribute change adds or removes; for a plain part
	 * this is the owner element of the attribute.
	 */
	void collectMutations(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set added, Set removed) {
		if (ModificationData.isAttributeChange(event)) {
			switch (changeMatchState(event, configuration, namespaces, cssType)) {
			case MATCH_ADDED:
				added.add(ModificationData.attributeOwnerElement(event));
				break;
			case MATCH_REMOVED:
				removed.add(ModificationData.attributeOwnerElement(event));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Appends the selector syntax of this part.
	 */
	abstract void appendSelectorText(StringBuffer buffer);

	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendSelectorText(sb);
		return sb.toString();
	}

	/**
	 * @return the given set, or a new one if it is <code>null</code>
	 */
	static Set ensureSet(Set set) {
		return set != null ? set : new HashSet(4);
	}

	/**
	 * The change between a previous and a new match.
	 */
	static int toMatchState(boolean matchedBefore, boolean matchesNow) {
		if (matchedBefore == matchesNow) {
			return MATCH_UNCHANGED;
		}
		return matchesNow ? MATCH_ADDED : MATCH_REMOVED;
	}
}
