/*
 * The event a styled document creates for the type name "CSSStyleChangedEvent". The style engine
 * stores the element's style from before the change as the inherited style, which listeners read
 * back as the before style and compare with the style computed now.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;

/**
 * Notifies that the computed style of the target element changed.
 */
public class CSSStyleChangedEvent extends ElementEvent {

    public CSSStyleChangedEvent() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isCSSStyleChangedEvent(String eventType) {
        return "CSSStyleChangedEvent".equals(eventType);
    }

    /**
     * @return the style of the target before the change, or null when it had none
     */
    public ComputedCSSStyleDeclaration getBeforeStyle() {
        return getInheritedStyle();
    }
}
