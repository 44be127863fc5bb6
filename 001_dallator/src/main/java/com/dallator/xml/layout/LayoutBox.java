/*
 * A holder of a parsed document that a style engine can be laid out on, such as the result of
 * parsing a nested XHTML document.
 */
package com.dallator.xml.layout;

import com.dallator.xml.core.model.dom.ValidatingDocument;

/**
 * Holder of a document to lay out.
 */
public interface LayoutBox {

    /**
     * @return the document held, or null
     */
    ValidatingDocument getDocument();
}
