/*
 * The element event a document creates for the type names "StyleChangeEvent" and
 * "StyleChangeEvents"; like the style engine's events it carries the style from before the change.
 */
package com.dallator.xml.core.model.dom.events;

/**
 * Event about a changed style.
 */
public class StyleChangeEvent2 extends ElementEvent {

    public StyleChangeEvent2() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isStyleChangeEvent(String eventType) {
        return "StyleChangeEvent".equals(eventType) || "StyleChangeEvents".equals(eventType);
    }
}
