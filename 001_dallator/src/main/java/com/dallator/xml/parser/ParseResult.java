/*
 * The document a DocumentParser produced; a style engine can be laid out on it.
 */
package com.dallator.xml.parser;

import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.layout.LayoutBox;

/**
 * Result of parsing a document.
 */
public final class ParseResult implements LayoutBox {

    private final ValidatingDocument document;

    ParseResult(ValidatingDocument document) {
        this.document = document;
    }

    public ValidatingDocument getDocument() {
        return this.document;
    }
}
