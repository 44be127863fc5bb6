/*
 * A source of styles that a styled document puts above all style sheets: for a node and a
 * pseudo-class combination it may return a declaration that overrides the computed style.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Overrides computed styles of nodes.
 */
public interface StyleOverride {

    /**
     * @return the declaration overriding the node's style, or null to leave it as computed
     */
    CSSStyleDeclarationImpl getOverrideStyle(Node node, PseudoClassCombination pseudoClasses);
}
