/*
 * A UI event about a node, and the conversions from AWT key data to the key identifiers, key
 * locations and modifier lists that the document's key events carry: a key code becomes a name
 * such as "Enter" or a "U+0041" code point, a key location becomes 0 (standard), 1 (left),
 * 2 (right) or 3 (numeric pad), and the modifiers become a space separated list such as
 * "Control Shift".
 */
package com.dallator.xml.core.model.dom.events;

import org.apache.xerces.dom.events.UIEventImpl;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Event about a node, with helpers for key data.
 */
public class NodeEvent extends UIEventImpl {

    public static final int DOM_KEY_LOCATION_STANDARD = 0x00;
    public static final int DOM_KEY_LOCATION_LEFT = 0x01;
    public static final int DOM_KEY_LOCATION_RIGHT = 0x02;
    public static final int DOM_KEY_LOCATION_NUMPAD = 0x03;

    public NodeEvent() {
        super();
    }

    /**
     * Tells whether createEvent should return this class for the given event type name.
     */
    public static boolean isNodeEvent(String eventType) {
        return "NodeEvent".equals(eventType) || "NodeEvents".equals(eventType);
    }

    /**
     * Returns the key identifier of an AWT key code: the name of a function key, or "U+" and
     * the four hex digits of the character for keys that stand for one.
     */
    public static String keyCodeOf(int keyCode) {
        switch (keyCode) {
        case KeyEvent.VK_ENTER: return "Enter";
        case KeyEvent.VK_BACK_SPACE: return "U+0008";
        case KeyEvent.VK_TAB: return "U+0009";
        case KeyEvent.VK_ESCAPE: return "U+001B";
        case KeyEvent.VK_SPACE: return "U+0020";
        case KeyEvent.VK_DELETE: return "U+007F";
        case KeyEvent.VK_SHIFT: return "Shift";
        case KeyEvent.VK_CONTROL: return "Control";
        case KeyEvent.VK_ALT: return "Alt";
        case KeyEvent.VK_ALT_GRAPH: return "AltGraph";
        case KeyEvent.VK_META: return "Meta";
        case KeyEvent.VK_WINDOWS: return "Win";
        case KeyEvent.VK_CONTEXT_MENU: return "Apps";
        case KeyEvent.VK_CAPS_LOCK: return "CapsLock";
        case KeyEvent.VK_NUM_LOCK: return "NumLock";
        case KeyEvent.VK_SCROLL_LOCK: return "Scroll";
        case KeyEvent.VK_PAUSE: return "Pause";
        case KeyEvent.VK_PRINTSCREEN: return "PrintScreen";
        case KeyEvent.VK_INSERT: return "Insert";
        case KeyEvent.VK_HOME: return "Home";
        case KeyEvent.VK_END: return "End";
        case KeyEvent.VK_PAGE_UP: return "PageUp";
        case KeyEvent.VK_PAGE_DOWN: return "PageDown";
        case KeyEvent.VK_LEFT: case KeyEvent.VK_KP_LEFT: return "Left";
        case KeyEvent.VK_RIGHT: case KeyEvent.VK_KP_RIGHT: return "Right";
        case KeyEvent.VK_UP: case KeyEvent.VK_KP_UP: return "Up";
        case KeyEvent.VK_DOWN: case KeyEvent.VK_KP_DOWN: return "Down";
        case KeyEvent.VK_HELP: return "Help";
        case KeyEvent.VK_CLEAR: return "Clear";
        case KeyEvent.VK_ACCEPT: return "Accept";
        case KeyEvent.VK_CANCEL: return "Cancel";
        case KeyEvent.VK_CONVERT: return "Convert";
        case KeyEvent.VK_NONCONVERT: return "Nonconvert";
        case KeyEvent.VK_FINAL: return "FinalMode";
        case KeyEvent.VK_KANA: return "KanaMode";
        case KeyEvent.VK_KANJI: return "KanjiMode";
        case KeyEvent.VK_ALPHANUMERIC: return "Alphanumeric";
        case KeyEvent.VK_HIRAGANA: return "Hiragana";
        case KeyEvent.VK_KATAKANA: return "Katakana";
        case KeyEvent.VK_FULL_WIDTH: return "FullWidth";
        case KeyEvent.VK_HALF_WIDTH: return "HalfWidth";
        case KeyEvent.VK_ROMAN_CHARACTERS: return "RomanCharacters";
        case KeyEvent.VK_ALL_CANDIDATES: return "AllCandidates";
        case KeyEvent.VK_PREVIOUS_CANDIDATE: return "PreviousCandidate";
        case KeyEvent.VK_CODE_INPUT: return "CodeInput";
        case KeyEvent.VK_JAPANESE_KATAKANA: return "JapaneseKatakana";
        case KeyEvent.VK_JAPANESE_HIRAGANA: return "JapaneseHiragana";
        case KeyEvent.VK_JAPANESE_ROMAN: return "JapaneseRomaji";
        case KeyEvent.VK_COPY: return "Copy";
        case KeyEvent.VK_CUT: return "Cut";
        case KeyEvent.VK_PASTE: return "Paste";
        case KeyEvent.VK_UNDO: return "Undo";
        case KeyEvent.VK_AGAIN: return "Again";
        case KeyEvent.VK_FIND: return "Find";
        case KeyEvent.VK_PROPS: return "Props";
        case KeyEvent.VK_STOP: return "Stop";
        case KeyEvent.VK_COMPOSE: return "Compose";
        case KeyEvent.VK_BEGIN: return "Begin";
        case KeyEvent.VK_NUMPAD0: return "U+0030";
        case KeyEvent.VK_NUMPAD1: return "U+0031";
        case KeyEvent.VK_NUMPAD2: return "U+0032";
        case KeyEvent.VK_NUMPAD3: return "U+0033";
        case KeyEvent.VK_NUMPAD4: return "U+0034";
        case KeyEvent.VK_NUMPAD5: return "U+0035";
        case KeyEvent.VK_NUMPAD6: return "U+0036";
        case KeyEvent.VK_NUMPAD7: return "U+0037";
        case KeyEvent.VK_NUMPAD8: return "U+0038";
        case KeyEvent.VK_NUMPAD9: return "U+0039";
        case KeyEvent.VK_MULTIPLY: return "U+002A";
        case KeyEvent.VK_ADD: return "U+002B";
        case KeyEvent.VK_SEPARATOR: return "U+002C";
        case KeyEvent.VK_SUBTRACT: return "U+002D";
        case KeyEvent.VK_DECIMAL: return "U+002E";
        case KeyEvent.VK_DIVIDE: return "U+002F";
        default:
            break;
        }
        if (keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) {
            return "F" + (keyCode - KeyEvent.VK_F1 + 1);
        }
        if (keyCode >= KeyEvent.VK_F13 && keyCode <= KeyEvent.VK_F24) {
            return "F" + (keyCode - KeyEvent.VK_F13 + 13);
        }
        // letters, digits and the punctuation keys carry their character as key code
        if (keyCode > 0 && keyCode < 0x80) {
            return codePointIdentifier(Character.toUpperCase((char) keyCode));
        }
        return "Unidentified";
    }

    /**
     * Formats a character as "U+" and four upper case hex digits, e.g. 'A' gives "U+0041".
     */
    static String codePointIdentifier(int c) {
        String hex = Integer.toHexString(c).toUpperCase();
        StringBuffer result = new StringBuffer("U+");
        for (int i = hex.length(); i < 4; i++) {
            result.append('0');
        }
        return result.append(hex).toString();
    }

    /**
     * Maps an AWT key location to the DOM key location constants.
     */
    public static int keyLocationOf(int keyLocation) {
        switch (keyLocation) {
        case KeyEvent.KEY_LOCATION_LEFT: return DOM_KEY_LOCATION_LEFT;
        case KeyEvent.KEY_LOCATION_RIGHT: return DOM_KEY_LOCATION_RIGHT;
        case KeyEvent.KEY_LOCATION_NUMPAD: return DOM_KEY_LOCATION_NUMPAD;
        default: return DOM_KEY_LOCATION_STANDARD;
        }
    }

    /**
     * Lists the modifier keys held down during the event, separated by spaces, in the order
     * Control, Alt, AltGraph, Shift, Meta; an empty string when none is held.
     */
    public static String modifiersOf(InputEvent event) {
        StringBuffer modifiers = new StringBuffer();
        if (event.isControlDown()) {
            appendModifier(modifiers, "Control");
        }
        if (event.isAltDown()) {
            appendModifier(modifiers, "Alt");
        }
        if (event.isAltGraphDown()) {
            appendModifier(modifiers, "AltGraph");
        }
        if (event.isShiftDown()) {
            appendModifier(modifiers, "Shift");
        }
        if (event.isMetaDown()) {
            appendModifier(modifiers, "Meta");
        }
        return modifiers.toString();
    }

    private static void appendModifier(StringBuffer modifiers, String name) {
        if (modifiers.length() > 0) {
            modifiers.append(' ');
        }
        modifiers.append(name);
    }
}
