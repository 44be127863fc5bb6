/*
 * The plain event a document creates for the type names "DocumentEvent" and "DocumentEvents",
 * for notices about the document as a whole; it is initialized with initEvent.
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.EventImpl;

/**
 * Event about a document.
 */
public class DocumentEvent2 extends EventImpl {

    public DocumentEvent2() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isDocumentEvent(String eventType) {
        return "DocumentEvent".equals(eventType) || "DocumentEvents".equals(eventType);
    }
}
