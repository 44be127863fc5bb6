/*
 * Combines a simple selector with a condition and matches an element only when both the simple
 * selector and the condition cover it. The superclass receives the simple selector's local name
 * plus the pseudo class derived from the condition, and specificity is the sum of both parts.
 * Mutation handling treats the pair like an AND. Attribute changes go through
 * AndConditionImpl.combineMatchState, and renames are driven by the simple selector, with the
 * condition then checked against the renamed element. Mutation sets are produced by the condition
 * and then filtered through the simple selector.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;
import com.dallator.xml.core.model.dom.events.ElementNameChangedEvent;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Combination of a SimpleSelector with a Condition.
 */

public final class ConditionalSelectorImpl
        extends ExtendedSimpleSelector
        implements ConditionalSelector, Serializable {

    //=========================================================== Attributes ==

    /**
     * The simple selector that is conditioned.
     */
    private final ExtendedSimpleSelector     simpleSelector;

    /**
     * The condition applied to the simple selector.
     */
    private final ExtendedSelector   condition;


    //====================================================== Public Methods ==


    public ConditionalSelectorImpl( SimpleSelector simpleSelector,
                                             Condition conditionSelectorType ) {
        // Both arguments must be extended types; a plain SAC SimpleSelector fails this cast with
        // ClassCastException before any field is set.
        super( ( (ExtendedSimpleSelector)simpleSelector ).getLocalName(),
                SelectorToolkit.getConditionPseudoClass( conditionSelectorType ) );

        this.simpleSelector = (ExtendedSimpleSelector)simpleSelector;
        this.condition = (ExtendedSelector)conditionSelectorType;
    }


    //================================================= Specialized Methods ==

    @Override
    public final short getSelectorType() {
        return Selector.SAC_CONDITIONAL_SELECTOR;
    }

    @Override
    public final SimpleSelector getSimpleSelector() {
        return simpleSelector;
    }

    @Override
    public final Condition getCondition() {
        return (Condition)condition;
    }

    @Override
    public final SpecificityImpl getSpecificity() {
        return combineSpecificity( simpleSelector, condition );
    }

    static final SpecificityImpl combineSpecificity( ExtendedSelector  simple,
                                                     ExtendedSelector  condition ) {
        // Adds the condition's specificity to the simple selector's. AndConditionImpl uses the
        // same helper to sum its two conditions.
        return simple.getSpecificity().add( condition.getSpecificity() );
    }

    @Override
    public final boolean isContextDependentSelector() {
        return simpleSelector.isContextDependentSelector()
                || condition.isContextDependentSelector();
    }

    @Override
    public final boolean isCharacterDataDependentSelector() {
        return simpleSelector.isCharacterDataDependentSelector()
                || condition.isCharacterDataDependentSelector();
    }

    @Override
    public final boolean isRelationshipSelector() {
        // A conditional selector is never a relationship itself, and the assertion checks that its
        // simple part is not one either.
        assert !simpleSelector.isRelationshipSelector();

        return false;
    }

    @Override
    public final boolean isAttributeSelector() {
        return simpleSelector.isAttributeSelector()
                || condition.isAttributeSelector();
    }

    @Override
    public final boolean isAttributedRelationshipSelector() {
        assert !simpleSelector.isAttributedRelationshipSelector();

        return false;
    }

    /**
     * The simple selector is checked first, then the condition.
     */
    @Override
    public final boolean coversNode( Element        scope,
                                     MutationEvent  ignored,
                                     CSSConfiguration     configuration,
                                     Map            namespaces,
                                     String         cssType )
    {
        // The simple selector is tested first, and the condition is tested only when it passes.
        return simpleSelector.coversNode( scope, ignored, configuration,
                                          namespaces, cssType )
                && condition.coversNode( scope, ignored, configuration,
                                         namespaces, cssType );
    }

    /**
     * Combines how a mutation changed the match state of the simple
     * selector and of the condition.
     */
    @Override
    final int changeMatchState( MutationEvent            event,
                                CSSConfiguration         configuration,
                                Map                      namespaces,
                                String                   cssType ) {
        // Treats the simple selector as the first side of an AND. A state change in one part
        // counts only when the other part covers the attribute's owner element, as in
        // AndConditionImpl.combineStates.
        return AndConditionImpl.combineMatchState( simpleSelector, condition,
                                                   event, configuration, namespaces,
                                                   cssType );
    }

    @Override
    final int matchRenamedState( ElementNameChangedEvent event,
                                     CSSConfiguration   configuration,
                                     Map                namespaces,
                                     String             cssType ) {
        // A rename can change only whether the simple selector matches. The condition is then
        // checked against the renamed element, and if it does not cover that element the rename is
        // reported as MATCH_UNCHANGED.
        final int  simpleState = simpleSelector.matchRenamedState( event, configuration, namespaces, cssType );

        if( simpleState != MATCH_UNCHANGED ) {
            Element  scope = ModificationData.renamedElement( event );

            if( condition.coversNode( scope, configuration, namespaces, cssType ) ) {
                return simpleState;
            }
        }
        return MATCH_UNCHANGED;
    }

    @Override
    void collectMutations( MutationEvent        event,
                           CSSConfiguration     configuration,
                           Map                  namespaces,
                           String               cssType,
                           Set                  cleared,
                           Set                  maintained ) {
        // The condition fills both sets first; afterwards the elements that the simple selector
        // does not cover are removed, so each set holds only elements that match the whole
        // selector.
        condition.collectMutations( event, configuration, namespaces, cssType,
                                    cleared, maintained );

        // cleared is filtered without the event and maintained with it, in the same way
        // AndConditionImpl checks its added and removed sets.
        filterElements( null, configuration, namespaces, cssType, cleared );
        filterElements( event, configuration, namespaces, cssType, maintained );
    }

    private void filterElements( MutationEvent        event,
                                 CSSConfiguration     configuration,
                                 Map                  namespaces,
                                 String               cssType,
                                 Set                  condSet ) {
        if( !condSet.isEmpty() ) {
            for( Iterator elementIterator = condSet.iterator();
                 elementIterator.hasNext(); ) {
                Element     element = (Element)elementIterator.next();

                if( !simpleSelector.coversNode( element, event, configuration,
                                                namespaces, cssType ) ) {
                    // Removing through the iterator keeps the iteration valid while the set is
                    // filtered in place.
                    elementIterator.remove();
                }
            }
        }
    }

    @Override
    final Set filterRenamed( ElementNameChangedEvent event,
                                   CSSConfiguration     configuration,
                                   Map                  namespaces,
                                   String               cssType,
                                   Set                  set ) {
        // the renamed element has to match the condition first

        Element scope = ModificationData.renamedElement( event );

        // If the condition does not cover the renamed element, the set is returned unchanged and
        // the simple selector is never consulted.
        if( condition.coversNode( scope, configuration, namespaces, cssType ) ) {
            return simpleSelector.filterRenamed( event, configuration, namespaces,
                                                         cssType, set );
        }
        return set;
    }

    @Override
    final Set collectMutated( MutationEvent        event,
                                    CSSConfiguration     configuration,
                                    Map                  namespaces,
                                    String               cssType,
                                    Set                  set ) {
        // The assertions state the precondition: the simple selector is neither attribute based
        // nor affected by this event, so only the condition can change the match here.
        assert !simpleSelector.isAttributeSelector();
        assert !simpleSelector.isAffectedBy( event, configuration,
                                        namespaces, cssType );

        Element scope = ModificationData.attributeOwnerElement( event );

        // The owner is added only when the simple selector covers it and the condition is affected
        // by the event. The set is created on demand through ensureSet, so a null set comes back
        // as null when nothing was added.
        if( simpleSelector.coversNode( scope, configuration, namespaces, cssType ) ) {
            if( condition.isAffectedBy( event, configuration, namespaces, cssType ) ) {
                set = ensureSet( set );
                set.add( scope );
            }
        }
        return set;
    }


    @Override
    final void appendSelectorText( StringBuffer  buffer ) {
        // The simple selector's text is written first, then the condition's, with no separator.
        simpleSelector.appendSelectorText( buffer );
        condition.appendSelectorText( buffer );
    }
}
