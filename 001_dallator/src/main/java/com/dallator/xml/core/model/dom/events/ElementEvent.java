/*
 * A UI event about one element of a styled document. The style engine sends it as
 * "CSSStyleChanged" when an element's computed style becomes invalid, and sets on it the style the
 * element had before the change; the engine that sent it is the event's view.
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.UIEventImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import org.w3c.dom.views.AbstractView;

/**
 * Event about an element and its style.
 */
public class ElementEvent extends UIEventImpl {

    /**
     * The style the element had before the event; null when none was computed yet.
     */
    private ComputedCSSStyleDeclaration inheritedStyle = null;

    public ElementEvent() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isElementEvent(String eventType) {
        return "ElementEvent".equals(eventType) || "ElementEvents".equals(eventType);
    }

    /**
     * Initializes the event like a UI event; view is the style engine that sends it.
     */
    public void initStyleEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                               AbstractView viewArg, int detailArg) {
        initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
    }

    public void setInheritedStyle(ComputedCSSStyleDeclaration style) {
        this.inheritedStyle = style;
    }

    public ComputedCSSStyleDeclaration getInheritedStyle() {
        return this.inheritedStyle;
    }
}
