/*
 * Implements the descendant combinator on top of RelationshipSelector, where the related selector
 * is the ancestor side and the main selector is the element side. coversRelation looks up the
 * element's parent through ModificationData and walks up the element ancestors until the related
 * selector covers one. addRelated collects the elements under a scope that the main selector
 * covers. ChildSelectorImpl reuses both paths; it overrides the ancestor walk, and its selector
 * type turns off recursion when collecting.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Descendant combinator ( <code>ancestor descendant</code> ).
 */

public class DescendantSelectorImpl
        extends RelationshipSelector
        implements DescendantSelector, Serializable {

    //---------------------------------------------------------------- Constructor code

    public DescendantSelectorImpl( final Selector       ancestorSelector,
                                   final SimpleSelector             simpleSelector ) {
        super( ancestorSelector, simpleSelector );
    }

    //---------------------------------------------------------------- DescendantSelector

    @Override
    public short getSelectorType() {
        return Selector.SAC_DESCENDANT_SELECTOR;
    }


    //----------------------------------------------------------- RelationshipSelector

    @Override
    public final Selector getAncestorSelector() {
        return getRelatedSelector();
    }

    @Override
    public final SimpleSelector getSimpleSelector() {
        return getMainSelector();
    }

    @Override
    public final boolean isContextDependentSelector() {
        return getMainSelector().isContextDependentSelector()
                || getRelatedSelector().isContextDependentSelector();
    }

    @Override
    final boolean coversRelation( Element        scope,
                                  MutationEvent  ignored,
                                  CSSConfiguration     configuration,
                                  Map            namespaces,
                                  String         cssType ) {
        // The parent is obtained from ModificationData together with the event rather than from
        // scope.getParentNode(), so the mutation can influence which parent is checked.
        Node parent = ModificationData.getParentNode( ignored, scope );

        return hasMatchingAncestor( parent, ignored, configuration, namespaces, cssType );
    }


    //================================================= Protected Methods ==

    /**
     * @param parent the first element to check, followed by its ancestors
     * @return true if the related selector covers one of them
     */
    boolean hasMatchingAncestor( Node           parent,
                                 MutationEvent  removal,
                                 CSSConfiguration     configuration,
                                 Map            namespaces,
                                 String         cssType ) {
        // The walk stops at the first node that is not an element, such as the document, so only
        // element ancestors are tested. The first covering ancestor ends the walk with true.
        for( Node me = parent;
             ( me != null ) && ( me.getNodeType() == Node.ELEMENT_NODE );
             me = me.getParentNode() ) {
            if( getRelatedSelector().coversNode( (Element)me, removal,
                                     configuration, namespaces, cssType ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    final Set addRelated( Element        scope,
                                MutationEvent  ignored,
                                CSSConfiguration     configuration,
                                Map            namespaces,
                                String         cssType,
                                Set            set ) {
        // flatten is true only when getSelectorType() is exactly SAC_DESCENDANT_SELECTOR.
        // ChildSelectorImpl reports SAC_CHILD_SELECTOR, so it collects direct children only.
        return collectMatchingDescendants( scope, ignored, configuration,
                                           namespaces, cssType, set,
                                           getSelectorType() == Selector.SAC_DESCENDANT_SELECTOR );
    }

    private final Set collectMatchingDescendants( Node           parent,
                                                  MutationEvent  removal,
                                                  CSSConfiguration     configuration,
                                                  Map            namespaces,
                                                  String         cssType,
                                                  Set            set,
                                                  boolean        flatten ) {
        // Scans the children of parent. Elements already in set are skipped together with their
        // subtrees, and a covered element is added without searching below it. An element that is
        // not covered is searched recursively when flatten is set. Example: for scope > div > p
        // where both div and p are covered, only div is added. The set is created through
        // ensureSet on the first match, and it stays null if nothing matches and none was passed
        // in.
        for( Node me = parent.getFirstChild();
             me != null; me = me.getNextSibling() ) {
            if( me.getNodeType() == Node.ELEMENT_NODE ) {
                if( ( set == null ) || !set.contains( me ) ) {
                    if( getMainSelector().coversNode( (Element)me, removal,
                                              configuration, namespaces,
                                              cssType ) ) {
                        set = ensureSet( set );
                        set.add( me );
                    }
                    else {
                        if( flatten ) {
                            set = collectMatchingDescendants(
                                    me, removal, configuration,
                                    namespaces, cssType, set, flatten );
                        }
                    }
                }
            }
        }
        return set;
    }

    @Override
    String getCombinator() {
        // A single space is the descendant combinator in selector text.
        return " ";
    }

}
