/*
 * The mutation event a document creates for the type name "AttributeEvent"; it is initialized and
 * read like any DOM mutation event, with the attribute as related node.
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.MutationEventImpl;

/**
 * Mutation event about an attribute.
 */
public class AttributeEvent extends MutationEventImpl {

    public AttributeEvent() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isAttributeEvent(String eventType) {
        return "AttributeEvent".equals(eventType) || "AttributeEvents".equals(eventType);
    }
}
