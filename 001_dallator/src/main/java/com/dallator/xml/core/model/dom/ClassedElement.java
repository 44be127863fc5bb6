/*
 * An element whose class names can be read and changed as a token list; changes to the list are
 * written back to the element's class attribute.
 */
package com.dallator.xml.core.model.dom;

/**
 * Element with a class name list.
 */
public interface ClassedElement {

    /**
     * @return the element's class names, or null when the document has no CSS configuration
     */
    TokenList getClassList();
}
