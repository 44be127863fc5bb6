/*
 * Marks the declaration of a margin rule, whose computed form gets the alignment defaults of its
 * margin box.
 */
package com.dallator.css.dom;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * The declaration of a page margin rule.
 */
public interface CSSMarginStyle extends CSSStyleDeclaration {
}
