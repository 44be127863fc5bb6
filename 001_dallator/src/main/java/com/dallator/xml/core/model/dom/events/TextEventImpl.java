/*
 * A text input event: the text typed and the boundary of the document at which it is to be
 * inserted. Listeners that insert the text themselves cancel the default through preventDefault.
 */
package com.dallator.xml.core.model.dom.events;

import org.w3c.dom.views.AbstractView;

/**
 * Text input event of the document.
 */
public class TextEventImpl extends NodeEvent {

    private String data = null;

    private Object boundary = null;

    public TextEventImpl() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isTextEvent(String eventType) {
        return "TextEvent".equals(eventType) || "TextEvents".equals(eventType);
    }

    public void initTextEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                              AbstractView viewArg, String dataArg, Object boundaryArg) {
        initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, 0);
        this.data = dataArg;
        this.boundary = boundaryArg;
    }

    /**
     * @return the text that was entered
     */
    public String getData() {
        return this.data;
    }

    /**
     * @return the boundary the text is inserted at
     */
    public Object getBoundary() {
        return this.boundary;
    }
}
