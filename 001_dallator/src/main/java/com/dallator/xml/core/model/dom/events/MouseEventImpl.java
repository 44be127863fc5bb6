/*
 * A mouse event sent to a node of the document. Besides the DOM mouse event data it carries the
 * view box that was hit and the related box (the box left or entered), which the view passes as
 * its last two arguments.
 */
package com.dallator.xml.core.model.dom.events;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.views.AbstractView;

/**
 * Mouse event of the document.
 */
public class MouseEventImpl extends org.apache.xerces.dom.events.MouseEventImpl {

    private Object box = null;

    private Object relatedBox = null;

    public MouseEventImpl() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isMouseEvent(String eventType) {
        return "MouseEvent".equals(eventType) || "MouseEvents".equals(eventType);
    }

    /**
     * Initializes the event with the DOM mouse event data, no related target, and the hit box and
     * related box of the view.
     */
    public void initMouseEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                               AbstractView viewArg, int detailArg, int screenXArg, int screenYArg,
                               int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg,
                               boolean shiftKeyArg, boolean metaKeyArg, short buttonArg,
                               Object boxArg, Object relatedBoxArg) {
        initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg,
            screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg,
            buttonArg, (EventTarget) null);
        this.box = boxArg;
        this.relatedBox = relatedBoxArg;
    }

    /**
     * @return the view box the event happened in
     */
    public Object getBox() {
        return this.box;
    }

    /**
     * @return the view box that was left or entered, or null
     */
    public Object getRelatedBox() {
        return this.relatedBox;
    }
}
