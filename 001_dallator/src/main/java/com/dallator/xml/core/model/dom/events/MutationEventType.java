/*
 * The mutation event a document creates for the type names "MutationEvent" and
 * "MutationEvents".
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.MutationEventImpl;

/**
 * DOM mutation event of the document.
 */
public class MutationEventType extends MutationEventImpl {

    public MutationEventType() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isMutationEvent(String eventType) {
        return "MutationEvent".equals(eventType) || "MutationEvents".equals(eventType);
    }
}
