/*
 * The negation ":not(condition)": covers the elements the wrapped condition does not cover. Its
 * specificity is that of the wrapped condition, and an attribute change that adds an element to
 * the wrapped condition removes it from the negation and the other way round.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Negation of a condition (<code>:not(condition)</code>).
 */
public final class NegativeConditionImpl extends ExtendedSelector implements
		NegativeCondition, Serializable {

	private static final long serialVersionUID = -1739914539218939398L;

	private final ExtendedSelector condition;

	public NegativeConditionImpl(ExtendedSelector condition) {
		this.condition = condition;
	}

	public short getConditionType() {
		return Condition.SAC_NEGATIVE_CONDITION;
	}

	public Condition getCondition() {
		return (Condition) condition;
	}

	public SpecificityImpl getSpecificity() {
		return condition.getSpecificity();
	}

	public boolean isContextDependentSelector() {
		return condition.isContextDependentSelector();
	}

	public boolean isCharacterDataDependentSelector() {
		return condition.isCharacterDataDependentSelector();
	}

	public boolean isAttributeSelector() {
		return condition.isAttributeSelector();
	}

	public boolean coversNode(Element scope, MutationEvent removal,
			CSSConfiguration configuration, Map namespaces, String cssType) {
		return !condition.coversNode(scope, removal, configuration, namespaces, cssType);
	}

	int changeMatchState(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType) {
		return -condition.changeMatchState(event, configuration, namespaces, cssType);
	}

	void collectMutations(MutationEvent event, CSSConfiguration configuration,
			Map namespaces, String cssType, Set added, Set removed) {
		condition.collectMutations(event, configuration, namespaces, cssType, removed,
				added);
	}

	void appendSelectorText(StringBuffer buffer) {
		buffer.append(":not(");
		condition.appendSelectorText(buffer);
		buffer.append(')');
	}
}
