/*
 * Questions about SAC selectors and conditions that the selector classes and the style template
 * code share: which pseudo-classes a condition requires, and of which kind a selector is.
 */
package com.dallator.css;

import com.dallator.css.parser.selectors.AndConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.Selector;

/**
 * Helpers for selectors.
 */
public final class SelectorToolkit {

	private SelectorToolkit() {
	}

	/**
	 * Returns the dynamic pseudo-classes and pseudo-elements a condition requires: those of a
	 * pseudo-class condition, or the merged ones of both parts of an AND condition.
	 * 
	 * @return a new combination, or <code>null</code> if the condition requires
	 *         none
	 */
	public static PseudoClassCombination getConditionPseudoClass(Condition condition) {
		if (condition instanceof PseudoClassConditionImpl) {
			return ((PseudoClassConditionImpl) condition).getPseudoClass();
		}
		if (condition instanceof AndConditionImpl) {
			return ((AndConditionImpl) condition).pseudoClass();
		}
		return null;
	}

	public static boolean isConditionalSelector(Selector selector) {
		return selector != null
				&& selector.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR;
	}

	public static boolean isDescendentSelector(Selector selector) {
		return selector != null
				&& selector.getSelectorType() == Selector.SAC_DESCENDANT_SELECTOR;
	}

	public static boolean isChildSelector(Selector selector) {
		return selector != null && selector.getSelectorType() == Selector.SAC_CHILD_SELECTOR;
	}

	public static boolean isAdjacentSelector(Selector selector) {
		return selector != null
				&& selector.getSelectorType() == Selector.SAC_DIRECT_ADJACENT_SELECTOR;
	}
}
