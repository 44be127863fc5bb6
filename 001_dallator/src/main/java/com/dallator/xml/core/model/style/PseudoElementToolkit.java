/*
 * The pseudo-element combinations the styled document is asked for generated content with
 * (::before, ::after, the -ro- variants and ::footnote-call), shared so that they can be told apart
 * by identity, and queries whether a node gets generated content: a pseudo-element whose computed
 * content is neither "none" nor "normal" and whose display property (the one named by the
 * caller) is not "none"; the inline variants further require an inline display.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Pseudo-elements of generated content.
 */
public final class PseudoElementToolkit {

    public static final PseudoClassCombination BEFORE_PSEUDO_CLASS = new PseudoClassCombination("before");

    public static final PseudoClassCombination AFTER_PSEUDO_CLASS = new PseudoClassCombination("after");

    public static final PseudoClassCombination RO_BEFORE_PSEUDO_CLASS = new PseudoClassCombination("-ro-before");

    public static final PseudoClassCombination RO_AFTER_PSEUDO_CLASS = new PseudoClassCombination("-ro-after");

    public static final PseudoClassCombination FOOTNOTE_CALL_PSEUDO_CLASS = new PseudoClassCombination("footnote-call");

    private PseudoElementToolkit() {
    }

    /**
     * @return true if the node gets generated content before or after it
     */
    public static boolean containsGeneratedContent(CSSStyledDocument document, Node node, String displayProperty) {
        return containsGeneratedContentBefore(document, node, displayProperty)
            || containsGeneratedContentAfter(document, node, displayProperty);
    }

    public static boolean containsGeneratedContentBefore(CSSStyledDocument document, Node node, String displayProperty) {
        return generates(document, node, BEFORE_PSEUDO_CLASS, displayProperty, false)
            || generates(document, node, RO_BEFORE_PSEUDO_CLASS, displayProperty, false);
    }

    public static boolean containsGeneratedContentAfter(CSSStyledDocument document, Node node, String displayProperty) {
        return generates(document, node, AFTER_PSEUDO_CLASS, displayProperty, false)
            || generates(document, node, RO_AFTER_PSEUDO_CLASS, displayProperty, false);
    }

    public static boolean containsGeneratedInlineContentBefore(CSSStyledDocument document, Node node, String displayProperty) {
        return generates(document, node, BEFORE_PSEUDO_CLASS, displayProperty, true)
            || generates(document, node, RO_BEFORE_PSEUDO_CLASS, displayProperty, true);
    }

    public static boolean containsGeneratedInlineContentAfter(CSSStyledDocument document, Node node, String displayProperty) {
        return generates(document, node, AFTER_PSEUDO_CLASS, displayProperty, true)
            || generates(document, node, RO_AFTER_PSEUDO_CLASS, displayProperty, true);
    }

    private static boolean generates(CSSStyledDocument document, Node node, PseudoClassCombination pseudoElement,
                                     String displayProperty, boolean inlineOnly) {
        if (document == null || node == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        final ComputedCSSStyleDeclaration style = document.resolveStyle(node, pseudoElement);
        if (style == null) {
            return false;
        }
        final String content = style.getPropertyValue("content").trim();
        if (content.length() == 0 || "none".equals(content) || "normal".equals(content)) {
            return false;
        }
        final String display = style.getPropertyValue(displayProperty).trim();
        if ("none".equals(display)) {
            return false;
        }
        return !inlineOnly || display.length() == 0 || "inline".equals(display);
    }
}
