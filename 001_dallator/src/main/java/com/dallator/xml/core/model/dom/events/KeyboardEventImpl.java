/*
 * A key event sent to the document: the key identifier (a name such as "Enter" or a "U+0041" code
 * point), the key location and the modifier keys held down, given as a space separated list.
 * Listeners cancel the default handling through preventDefault, which the sender reads back.
 */
package com.dallator.xml.core.model.dom.events;

import java.util.StringTokenizer;

import org.w3c.dom.views.AbstractView;

/**
 * Keyboard event of the document.
 */
public class KeyboardEventImpl extends NodeEvent {

    private String keyIdentifier = null;

    private int keyLocation = DOM_KEY_LOCATION_STANDARD;

    private String modifiersList = "";

    public KeyboardEventImpl() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isKeyboardEvent(String eventType) {
        return "KeyboardEvent".equals(eventType) || "KeyboardEvents".equals(eventType);
    }

    public void initKeyboardEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                                  AbstractView viewArg, String keyIdentifierArg, int keyLocationArg,
                                  String modifiersListArg) {
        initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, 0);
        this.keyIdentifier = keyIdentifierArg;
        this.keyLocation = keyLocationArg;
        this.modifiersList = (modifiersListArg != null) ? modifiersListArg : "";
    }

    public String getKeyIdentifier() {
        return this.keyIdentifier;
    }

    public int getKeyLocation() {
        return this.keyLocation;
    }

    /**
     * Tells whether the named modifier, such as "Control" or "Shift", was held down.
     */
    public boolean getModifierState(String keyIdentifierArg) {
        StringTokenizer tokens = new StringTokenizer(this.modifiersList);
        while (tokens.hasMoreTokens()) {
            if (tokens.nextToken().equals(keyIdentifierArg)) {
                return true;
            }
        }
        return false;
    }

    public boolean getCtrlKey() {
        return getModifierState("Control");
    }

    public boolean getShiftKey() {
        return getModifierState("Shift");
    }

    public boolean getAltKey() {
        return getModifierState("Alt");
    }

    public boolean getMetaKey() {
        return getModifierState("Meta");
    }
}
