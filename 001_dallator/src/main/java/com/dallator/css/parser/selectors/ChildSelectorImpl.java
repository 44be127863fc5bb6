/*
 * Narrows the descendant combinator to direct parent and child pairs by overriding the ancestor
 * search so that it tests only the immediate parent. Because the selector type is
 * SAC_CHILD_SELECTOR, the inherited addRelated turns off its recursive flattening, so only direct
 * children are collected.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Child combinator ( <code>parent > child</code> ).
 */

public final class ChildSelectorImpl
        extends DescendantSelectorImpl
        implements Serializable {


    //===================================================== Public Methods ==


    public ChildSelectorImpl( Selector parentSelector,
                              SimpleSelector childSelector ) {
        super( parentSelector, childSelector );
    }

    @Override
    public short getSelectorType() {
        return Selector.SAC_CHILD_SELECTOR;
    }


    //======================================================== Protected ==

    /**
     * Only the direct parent is checked.
     */
    @Override
    final boolean hasMatchingAncestor( Node           parent,
                                       MutationEvent  removal,
                                       CSSConfiguration     configuration,
                                       Map                  namespaces,
                                       String               cssType ) {
        // A null parent, or a parent that is not an element such as the document node, never
        // matches.
        return ( parent != null ) && ( parent.getNodeType() == Node.ELEMENT_NODE )
            && getRelatedSelector().coversNode( (Element)parent, removal,
                                            configuration, namespaces, cssType );
    }


    @Override
    String getCombinator() {
        return " > ";
    }
}
