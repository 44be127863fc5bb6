/*
 * Base of the selectors that stand in a selector list: element names, conditional selectors and
 * the combinators. A selector knows the element name it requires (null for any), the dynamic
 * pseudo-classes and pseudo-elements it requires, and the selector list it was parsed into,
 * through which it reaches its rule and the namespace prefixes of the rule's style sheet. For a
 * style engine it works out which elements a document change restyles: a renamed element, the
 * owner of a changed attribute, or the parent and neighbours of an inserted or removed node, plus
 * the elements related to those through a combinator.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * A selector of a selector list.
 */
public abstract class ExtendedSimpleSelector extends ExtendedSelector implements
		SimpleSelector {

	private final String localName;

	private final PseudoClassCombination pseudoClass;

	private SelectorListImpl selectorList;

	/**
	 * @param localName
	 *            the element name the selector requires, or <code>null</code>
	 * @param pseudoClass
	 *            the dynamic pseudo-classes and pseudo-elements the selector
	 *            requires, or <code>null</code>
	 */
	protected ExtendedSimpleSelector(String localName, PseudoClassCombination pseudoClass) {
		this.localName = localName;
		this.pseudoClass = pseudoClass;
	}

	/**
	 * @return the element name this selector requires, <code>null</code> for any element
	 */
	public String getLocalName() {
		return localName;
	}

	/**
	 * @return the dynamic pseudo-classes and pseudo-elements this selector
	 *         requires, or <code>null</code>
	 */
	public PseudoClassCombination getPseudoClass() {
		return pseudoClass;
	}

	/**
	 * Whether this selector applies to a style asked for with the given pseudo-classes.
	 */
	public boolean coversPseudoClasses(PseudoClassCombination requested) {
		if (pseudoClass == null) {
			return requested == null || requested.isEmpty();
		}
		return pseudoClass.appliesTo(requested);
	}

	/**
	 * @return the list this selector was added to, or <code>null</code>
	 */
	public SelectorListImpl getSelectorList() {
		return selectorList;
	}

	public void setSelectorList(SelectorListImpl list) {
		this.selectorList = list;
	}

	/**
	 * @return the namespace prefixes of the style sheet of this selector's rule,
	 *         or <code>null</code>
	 */
	public Map getNamespaces() {
		if (selectorList != null) {
			CSSStyleRuleImpl rule = selectorList.getParentStyleRule();
			if (rule != null && rule.getParentStyleSheet() instanceof CSSStyleSheetImpl) {
				return ((CSSStyleSheetImpl) rule.getParentStyleSheet()).getNamespaces();
			}
		}
		return null;
	}

	/**
	 * True if this selector combines two selectors by a combinator.
	 */
	public boolean isRelationshipSelector() {
		return false;
	}

	/**
	 * True if this selector combines selectors by a combinator and depends on attributes.
	 */
	public boolean isAttributedRelationshipSelector() {
		return false;
	}

	/**
	 * How a rename flips the match of the renamed element.
	 */
	int matchRenamedState(ElementNameChangedEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return MATCH_UNCHANGED;
	}

	/**
	 * Adds the elements whose match a rename changes to the set.
	 * 
	 * @return the set, created if <code>null</code> was given and an element was
	 *         added
	 */
	Set filterRenamed(ElementNameChangedEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		if (matchRenamedState(event, configuration, namespaces, cssType) != MATCH_UNCHANGED) {
			set = ensureSet(set);
			set.add(ModificationData.renamedElement(event));
		}
		return set;
	}

	/**
	 * Adds the elements whose match an attribute change affects to the set.
	 * 
	 * @return the set, created if <code>null</code> was given and an element was
	 *         added
	 */
	Set collectMutated(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		if (isAffectedBy(event, configuration, namespaces, cssType)) {
			set = ensureSet(set);
			set.add(ModificationData.attributeOwnerElement(event));
		}
		return set;
	}

	/**
	 * Whether an attribute change restyles the element owning the attribute through this
	 * selector.
	 * 
	 * @param language
	 *            the default language
	 */
	public boolean changedStyleByAttributeMutation(MutationEvent changed,
			CSSConfiguration configuration, String language) {
		return changeMatchState(changed, configuration, getNamespaces(), language) != MATCH_UNCHANGED;
	}

	/**
	 * Adds the elements that a rename or an attribute change restyles through this selector.
	 * 
	 * @param appliedTo
	 *            receives the elements
	 */
	public void changedStylesByMutation(MutationEvent changed,
			CSSConfiguration configuration, String language, Set appliedTo) {
		Map namespaces = getNamespaces();
		Set result;
		if (changed instanceof ElementNameChangedEvent) {
			result = filterRenamed((ElementNameChangedEvent) changed, configuration,
					namespaces, language, appliedTo);
		} else if (ModificationData.isAttributeChange(changed)) {
			result = collectMutated(changed, configuration, namespaces, language,
					appliedTo);
		} else {
			return;
		}
		if (result != null && result != appliedTo) {
			appliedTo.addAll(result);
		}
	}

	/**
	 * Adds the elements that the insertion or removal of a node restyles through this selector:
	 * the parent and the neighbouring elements of the node whose match differs with and
	 * without the node go to <code>responsible</code>, elements related to those through a
	 * combinator to <code>indirect</code>.
	 */
	public void changedStylesByDomMutation(MutationEvent changed,
			CSSConfiguration configuration, String language, Set responsible,
			Set indirect) {
		Map namespaces = getNamespaces();
		Node node = (Node) changed.getTarget();
		Node parent = ModificationData.getParentNode(changed, node);
		if (parent == null) {
			return;
		}
		if (parent.getNodeType() == Node.ELEMENT_NODE) {
			checkChange((Element) parent, changed, configuration, namespaces, language,
					responsible, indirect);
		}
		Element previous = ModificationData.previousElementSibling(changed, node);
		if (previous != null) {
			checkChange(previous, changed, configuration, namespaces, language,
					responsible, indirect);
		}
		Element next = ModificationData.nextElementSibling(changed, node);
		if (next != null) {
			checkChange(next, changed, configuration, namespaces, language,
					responsible, indirect);
		}
	}

	private void checkChange(Element element, MutationEvent changed,
			CSSConfiguration configuration, Map namespaces, String language,
			Set responsible, Set indirect) {
		boolean withNode = coversNode(element, null, configuration, namespaces, language);
		boolean withoutNode = coversNode(element, changed, configuration, namespaces,
				language);
		if (withNode != withoutNode) {
			responsible.add(element);
		}
		if (relatedMatchChanged(element, changed, configuration, namespaces, language)) {
			Set related = addRelated(element, null, configuration, namespaces, language,
					null);
			if (related != null) {
				indirect.addAll(related);
			}
		}
	}

	/**
	 * Whether the element's match of the part before the combinator differs with and without
	 * the node of the event; a selector without a combinator has no such part.
	 */
	boolean relatedMatchChanged(Element element, MutationEvent changed,
			CSSConfiguration configuration, Map namespaces, String language) {
		return false;
	}

	/**
	 * Adds the elements that are related to the scope through the combinator of this selector
	 * and covered by it; a selector without a combinator has none.
	 */
	Set addRelated(Element scope, MutationEvent removal, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		return set;
	}
}
