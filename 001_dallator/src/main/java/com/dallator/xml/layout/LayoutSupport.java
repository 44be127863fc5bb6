/*
 * Puts a style engine on the document of a layout box: the engine is attached to the document,
 * which from then on takes its computed styles from that engine. A base URI, when given, becomes
 * the document's base for resolving relative references.
 */
package com.dallator.xml.layout;

import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.style.StyleEngine;

/**
 * Connects style engines with documents to lay out.
 */
public final class LayoutSupport {

    private LayoutSupport() {
    }

    /**
     * Attaches the engine to the box's document; a box without a document leaves the engine as
     * it is.
     */
    public static void layout(StyleEngine engine, LayoutBox box, String baseURI) {
        final ValidatingDocument document = (box != null) ? box.getDocument() : null;
        if (document != null) {
            if (baseURI != null) {
                document.setOverrideBaseURI(baseURI);
            }
            engine.attachDocument(document);
        }
    }
}
