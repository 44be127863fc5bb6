/*
 * Implements a SAC AND condition that holds two conditions, both cast to ExtendedSelector, and
 * matches an element only when both cover it. Context, character data and attribute dependence are
 * reported when either side reports them, and specificity is the sum of both sides. For DOM
 * mutations, the static helpers merge the results of the two sides. propagateAndSets cancels and
 * cross-checks the added and removed element sets, and combineMatchState with combineStates merges
 * two attribute match states. ConditionalSelectorImpl calls combineMatchState, and this class
 * calls ConditionalSelectorImpl.combineSpecificity, so changes in either affect both selector
 * kinds.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

/**
 * Logical AND of two conditions.
 */

public final class AndConditionImpl
    extends ExtendedSelector
    implements CombinatorCondition, Serializable {

    //=========================================================== Attributes ==

    /**
     * The first condition.
     */
    private final ExtendedSelector   firstSelector;

    /**
     * The second condition.
     */
    private final ExtendedSelector   secondSelector;


    //====================================================== Public Methods ==

    public AndConditionImpl( Condition firstCondition,
                             Condition secondCondition ) {
        super();

        // Both casts throw ClassCastException for a Condition that is not an ExtendedSelector,
        // because every later method relies on the extended matching API.
        firstSelector =  (ExtendedSelector)firstCondition;
        secondSelector = (ExtendedSelector)secondCondition;
    }

    /**
     * The type of the condition. See the org.w3c.css.sac.ConditionFactory
     * interface for the list of possible types.
     */
    @Override
    public final short getConditionType() {
        return Condition.SAC_AND_CONDITION;
    }

    /**
     * First condition.
     */
    @Override
    public final Condition getFirstCondition() {
        return (Condition)firstSelector;
    }

    /**
     * Second condition.
     */
    @Override
    public final Condition getSecondCondition() {
        return (Condition)secondSelector;
    }

    /**
     * Add two conditional selectors specificities.
     */
    @Override
    public final SpecificityImpl getSpecificity() {
        // combineSpecificity adds the second side's specificity to the first's, so two attribute
        // conditions yield the sum of their two specificities.
        return ConditionalSelectorImpl.combineSpecificity(firstSelector,
                                                          secondSelector );
    }

    /**
     * True if this selector requires a full context
     * to check if a node matches (example: descendant operator)
     */
    @Override
    public final boolean isContextDependentSelector() {
        // Either side alone makes the combination context dependent, since the AND cannot be
        // decided without evaluating both sides.
        return secondSelector.isContextDependentSelector()
            || firstSelector.isContextDependentSelector();
    }

    @Override
    public final boolean isCharacterDataDependentSelector() {
        return secondSelector.isCharacterDataDependentSelector()
            || firstSelector.isCharacterDataDependentSelector();
    }

    @Override
    public final boolean isAttributeSelector() {
        return secondSelector.isAttributeSelector()
            || firstSelector.isAttributeSelector();
    }

    /**
     * Returns the merged pseudo-class combination of both sides, or the second side's value as it
     * is when the first side has none.
     */
    public final PseudoClassCombination pseudoClass() {
        PseudoClassCombination first =
                SelectorToolkit.getConditionPseudoClass( (Condition)firstSelector );
        PseudoClassCombination second =
                SelectorToolkit.getConditionPseudoClass( (Condition)secondSelector );

        if( first == null ) {
            return second;
        }
        else {
            // merge is called on the object returned for the first side, so that object is updated
            // in place with the second side's pseudo classes; second may itself be null at this
            // point.
            first.merge( second );
            return first;
        }
    }

    @Override
    public final boolean coversNode( Element       element,
                                     MutationEvent ignored,
                                     CSSConfiguration configuration,
                                     Map           namespaceMap,
                                     String        cssType ) {
        // && short-circuits, so the second selector is not evaluated when the first already fails;
        // the order of the sides changes only the cost, not the result.
        return firstSelector.coversNode( element, ignored, configuration,
                                         namespaceMap, cssType )
                && secondSelector.coversNode( element, ignored, configuration,
                                              namespaceMap, cssType );
    }

    @Override
    void collectMutations( MutationEvent        event,
                           CSSConfiguration     configuration,
                           Map                  namespaces,
                           String               cssType,
                           Set                  added,
                           Set                  removed ) {
        propagateAndSets( event, firstSelector, secondSelector,
                          configuration, namespaces, cssType, added, removed );
    }

    /**
     * Precondition: both output sets are empty on entry. An element ends up in added only if one
     * side reports it as added and the other side reports it too or covers it. The removed set is
     * built the same way from the removal reports.
     */
    static final void propagateAndSets( MutationEvent        event,
                                        ExtendedSelector     firstSelector,
                                        ExtendedSelector     secondSelector,
                                        CSSConfiguration     configuration,
                                        Map                  namespaces,
                                        String               cssType,
                                        Set                  added,
                                        Set                  removed ) {
        assert added.isEmpty();
        assert removed.isEmpty();

        // The first side writes straight into the caller's sets, while the second side gets fresh
        // sets so that its results can be cross-checked against the first side's.
        firstSelector.collectMutations( event, configuration, namespaces,
                                        cssType, added, removed);

        Set addedSufficient = ensureSet( null );
        Set removedSufficient = ensureSet( null );

        secondSelector.collectMutations( event, configuration, namespaces,
                                         cssType,
                                         addedSufficient, removedSufficient );

        // An element that the first side adds while the second side removes it (or the reverse)
        // cannot enter or leave the AND, so removeCommon drops it from both sets before filtering.
        removeCommon( added, removedSufficient );
        removeCommon( addedSufficient, removed );
        // Additions are checked with a null event, while removals pass the mutation event through
        // to coversNode.
        filterNodes( firstSelector, secondSelector, null, configuration,
                namespaces, cssType, added, addedSufficient );
        filterNodes( firstSelector, secondSelector, event, configuration,
                namespaces, cssType, removed, removedSufficient );
    }

    /**
     * Keeps in changed only the elements whose other side also matches, then adds the elements
     * from toTest that the first side covers. Removing each kept element from toTest in the first
     * loop ensures that the second loop never sees an element already in changed, as its assertion
     * demands.
     */
    static void filterNodes( ExtendedSelector    firstSelector,
                             ExtendedSelector    secondSelector,
                             MutationEvent       removalEvent,
                             CSSConfiguration    configuration,
                             Map                 namespaces,
                             String              cssType,
                             Set                 changed,
                             Set                 toTest ) {

        if( !changed.isEmpty() ) {
            for( Iterator iterator = changed.iterator(); iterator.hasNext(); ) {
                Element  current = (Element)iterator.next();

                // An element reported by both sides is kept without calling coversNode, and
                // removing it from toTest stops the second loop from testing it again. Example:
                // with changed {a, b} and toTest {b, c}, b is kept and toTest becomes {c}; a stays
                // only if the second selector covers it.
                if( toTest.remove( current )
                    || secondSelector.coversNode( current, removalEvent,
                                                  configuration, namespaces,
                                                  cssType ) ) {
                    // it matches
                    continue;
                }
                // The second side neither reported this element nor covers it now, so the AND
                // result did not change and the element leaves the set.
                iterator.remove();
            }
        }
        if( toTest != null && !toTest.isEmpty() ) {
            for( Iterator iterator = toTest.iterator();
                 iterator.hasNext(); ) {
                Element      current = (Element)iterator.next();

                assert !changed.contains( current );

                // Elements that only the second side reported join changed when the first side
                // covers them.
                if( firstSelector.coversNode( current, removalEvent,
                                             configuration, namespaces,
                                             cssType ) ) {
                    changed.add( current );
                }
            }
        }
    }

    /**
     * Removes the intersection from both sets by iterating the smaller set and removing from the
     * larger one. Example: with first {a, b} and second {b, c, d}, first is iterated and b is
     * removed from both, leaving {a} and {c, d}. When the sizes are equal the second set is
     * iterated. A null or empty set leaves both sets untouched.
     */
    static void removeCommon( Set   first,
                              Set   second ) {
        if( first == null || second == null ) {
            return;
        }

        int  firstSize = first.size();
        int  secondSize = second.size();

        if( firstSize != 0 && secondSize != 0 ) {
            Iterator   iterator;
            Set        toRemove;

            if( secondSize > firstSize ) {
                iterator = first.iterator();
                toRemove = second;
            }
            else {
                iterator = second.iterator();
                toRemove = first;
            }
            while( iterator.hasNext() ) {
                // An element is dropped from the iterated set only when it was also present in the
                // other set, and it is dropped through the iterator so the iteration stays valid.
                if( toRemove.remove( iterator.next() ) ) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    final int changeMatchState( MutationEvent        event,
                                CSSConfiguration     configuration,
                                Map                  namespaces,
                                String               cssType ) {
        return combineMatchState( firstSelector, secondSelector, event,
                                 configuration, namespaces, cssType );
    }

    /**
     * Detects how matching the owner element of a changed attribute was
     * affected by a mutation, combining the states of both selectors.
     * @param event    the attribute mutation
     * @param configuration   allow to customize case sensitivity for example
     * @return the combined matching state, 0 if nothing changed
     */
    static final int combineMatchState( ExtendedSelector     firstSelector,
                                        ExtendedSelector     secondSelector,
                                        MutationEvent        event,
                                        CSSConfiguration     configuration,
                                        Map                  namespaces,
                                        String               cssType ) {
        // The owner element of the changed attribute is the element that combineStates re-checks
        // against the unchanged side.
        Element cachedFirstScope = ModificationData.attributeOwnerElement( event );

        // Both changeMatchState calls always run, first side then second, before the states are
        // combined.
        return combineStates( cachedFirstScope, firstSelector, secondSelector,
                              configuration, namespaces, cssType,
                              firstSelector.changeMatchState( event, configuration,
                                                         namespaces, cssType ),
                              secondSelector.changeMatchState( event, configuration,
                                                          namespaces, cssType ) );
    }

    static int combineStates( Element            firstScope,
                              ExtendedSelector     firstSelector,
                              ExtendedSelector     secondSelector,
                              CSSConfiguration     configuration,
                              Map                  namespaces,
                              String               cssType,
                              int                  firstState,
                              int                  secondState ) {
        // Equal states, including both unchanged, pass through. When exactly one side is
        // unchanged, the other side's change counts only if the unchanged side covers the element.
        // Two different changed states yield MATCH_UNCHANGED. Example: with firstState
        // MATCH_UNCHANGED and secondState S, the result is S if the first side covers the owner
        // and MATCH_UNCHANGED if it does not.
        if( firstState == secondState ) {
            return secondState;
        }
        if( firstState == MATCH_UNCHANGED ) {
            if( firstSelector.coversNode( firstScope,
                                         configuration, namespaces,
                                         cssType ) ) {
                return secondState;
            }
        }
        else {
            if( secondState == MATCH_UNCHANGED ) {
                if( secondSelector.coversNode( firstScope,
                                              configuration, namespaces,
                                              cssType ) ) {
                    return firstState;
                }
            }
        }
        return MATCH_UNCHANGED;
    }

    /**
     * Writes both sides back to back with no separator, so a class condition followed by an
     * attribute condition renders like .x[y].
     */
    @Override
    void appendSelectorText( StringBuffer  buffer ) {
        firstSelector.appendSelectorText( buffer );
        secondSelector.appendSelectorText( buffer );
    }
}
