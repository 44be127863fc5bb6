/*
 * A selector made of two selectors joined by a combinator: the main selector that the element
 * itself must match, and the related selector that another element in a given relation to it
 * (an ancestor, the parent, the preceding sibling) must match. The element name and the pseudo
 * classes are those of the main selector; the specificity is the sum of both parts.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Base of the combinator selectors.
 */
public abstract class RelationshipSelector extends ExtendedSimpleSelector implements
		Serializable {

	private final ExtendedSimpleSelector relatedSelector;

	private final ExtendedSimpleSelector mainSelector;

	/**
	 * @param relatedSelector
	 *            the selector the related element must match
	 * @param mainSelector
	 *            the selector the element itself must match
	 */
	protected RelationshipSelector(Selector relatedSelector, SimpleSelector mainSelector) {
		super(((ExtendedSimpleSelector) mainSelector).getLocalName(),
				((ExtendedSimpleSelector) mainSelector).getPseudoClass());
		this.relatedSelector = (ExtendedSimpleSelector) relatedSelector;
		this.mainSelector = (ExtendedSimpleSelector) mainSelector;
	}

	ExtendedSimpleSelector getRelatedSelector() {
		return relatedSelector;
	}

	ExtendedSimpleSelector getMainSelector() {
		return mainSelector;
	}

	/**
	 * Whether the element stands in the relation of this combinator to an element the related
	 * selector covers.
	 */
	abstract boolean coversRelation(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType);

	/**
	 * The combinator with its spaces, e.g. " > ".
	 */
	abstract String getCombinator();

	public SpecificityImpl getSpecificity() {
		return relatedSelector.getSpecificity().add(mainSelector.getSpecificity());
	}

	public boolean isContextDependentSelector() {
		return true;
	}

	public boolean isCharacterDataDependentSelector() {
		return mainSelector.isCharacterDataDependentSelector()
				|| relatedSelector.isCharacterDataDependentSelector();
	}

	public boolean isAttributeSelector() {
		return mainSelector.isAttributeSelector() || relatedSelector.isAttributeSelector();
	}

	public boolean isRelationshipSelector() {
		return true;
	}

	public boolean isAttributedRelationshipSelector() {
		return isAttributeSelector();
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		return mainSelector.coversNode(scope, removal, configuration, namespaces, cssType)
				&& coversRelation(scope, removal, configuration, namespaces, cssType);
	}

	/**
	 * The owner of a changed attribute changes its match through the main selector, as long as
	 * its relation holds.
	 */
	int changeMatchState(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		int state = mainSelector.changeMatchState(event, configuration, namespaces, cssType);
		if (state != MATCH_UNCHANGED
				&& coversRelation(ModificationData.attributeOwnerElement(event), null,
						configuration, namespaces, cssType)) {
			return state;
		}
		return MATCH_UNCHANGED;
	}

	boolean isAffectedBy(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return mainSelector.isAffectedBy(event, configuration, namespaces, cssType)
				|| relatedSelector.isAffectedBy(event, configuration, namespaces, cssType);
	}

	int matchRenamedState(ElementNameChangedEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		int state = mainSelector.matchRenamedState(event, configuration, namespaces,
				cssType);
		if (state != MATCH_UNCHANGED
				&& coversRelation(ModificationData.renamedElement(event), null,
						configuration, namespaces, cssType)) {
			return state;
		}
		return MATCH_UNCHANGED;
	}

	/**
	 * A renamed element restyles itself through the main selector and the elements related to
	 * it through the related selector.
	 */
	Set filterRenamed(ElementNameChangedEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		set = super.filterRenamed(event, configuration, namespaces, cssType, set);
		Element scope = ModificationData.renamedElement(event);
		if (relatedSelector.matchRenamedState(event, configuration, namespaces, cssType) != MATCH_UNCHANGED
				|| relatedSelector.isRelationshipSelector()) {
			set = addRelated(scope, null, configuration, namespaces, cssType, set);
		}
		return set;
	}

	/**
	 * The owner of a changed attribute restyles itself through the main selector and the
	 * elements related to it through the related selector.
	 */
	Set collectMutated(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set set) {
		Element scope = ModificationData.attributeOwnerElement(event);
		if (mainSelector.isAffectedBy(event, configuration, namespaces, cssType)
				&& coversRelation(scope, null, configuration, namespaces, cssType)) {
			set = ensureSet(set);
			set.add(scope);
		}
		if (relatedSelector.isAffectedBy(event, configuration, namespaces, cssType)) {
			set = addRelated(scope, null, configuration, namespaces, cssType, set);
		}
		return set;
	}

	boolean relatedMatchChanged(Element element, MutationEvent changed,
			CSSConfiguration configuration, Map namespaces, String language) {
		return relatedSelector.coversNode(element, null, configuration, namespaces,
				language) != relatedSelector.coversNode(element, changed, configuration,
				namespaces, language);
	}

	void appendSelectorText(StringBuffer buffer) {
		relatedSelector.appendSelectorText(buffer);
		buffer.append(getCombinator());
		mainSelector.appendSelectorText(buffer);
	}
}
