/*
 * Sent as "DOMElementNameChanged" to an element whose name or namespace changed, and as
 * "DOMAttributeNameChanged" to the owner element of a renamed attribute. The related node is the
 * node under its old name (the old element when renaming created a new one) and the event keeps
 * the old namespace URI and name.
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.MutationEventImpl;

import org.w3c.dom.Node;

/**
 * Mutation event for renamed elements and attributes.
 */
public class ElementNameChangedEvent extends MutationEventImpl {

    private String prevNamespaceURI = null;

    private String prevNodeName = null;

    public ElementNameChangedEvent() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isElementNameChanged(String eventType) {
        return "ElementNameChangedEvent".equals(eventType)
            || "MutationNameEvent".equals(eventType)
            || "MutationNameEvents".equals(eventType);
    }

    /**
     * Initializes the event; relatedNode is the node under its old name.
     */
    public void init(String typeArg, boolean canBubbleArg, boolean cancelableArg, Node relatedNodeArg,
                     String prevNamespaceURIArg, String prevNodeNameArg) {
        initMutationEvent(typeArg, canBubbleArg, cancelableArg, relatedNodeArg, null, null, null, (short) 0);
        this.prevNamespaceURI = prevNamespaceURIArg;
        this.prevNodeName = prevNodeNameArg;
    }

    /**
     * @return the namespace URI the node had before the change
     */
    public String getPrevNamespaceURI() {
        return this.prevNamespaceURI;
    }

    /**
     * @return the name the node had before the change
     */
    public String getPrevNodeName() {
        return this.prevNodeName;
    }
}
