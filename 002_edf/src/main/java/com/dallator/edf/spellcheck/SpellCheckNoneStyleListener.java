package com.dallator.edf.spellcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * This handles the -ro-spellcheck style property.
 *
 * It rechecks a node when its -ro-spellcheck value changes.
 */
public class SpellCheckNoneStyleListener extends ReSpellCheckListener implements EventListener {
    /**
     * Registers or removes this as event listener at the document.
     *
     * @param isEnabled If the event state is on or off.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        if (getSpellChecker() != null) {
            PSVIDocumentImplExt document = (PSVIDocumentImplExt)getDocument();
            if (document != null) {
                if (isEnabled) {
                    document.addEventListener("CSSStyleChanged", this, false);
                } else {
                    document.removeEventListener("CSSStyleChanged", this, false);
                }
            }
        }
    }

    /**
     * Receives the events.
     * @param evt The received event.
     */
    @Override
    public void handleEvent(Event evt) {
        // This is an exact class test, so subclasses of CSSStyleChangedEvent are not handled here.
        if (evt.getClass() == CSSStyleChangedEvent.class) {
            CSSStyleChangedEvent cssEvent = (CSSStyleChangedEvent)evt;
            SpellChecker spellChecker = getSpellChecker();
            if (spellChecker != null) {

                // Identify target.
                EventTarget target = cssEvent.getTarget();
                if (target != null && target instanceof Node){
                    Node node = (Node)target;

                    // Get style informations.
                    ComputedCSSStyleDeclaration beforeStyle = cssEvent.getBeforeStyle();
                    // The current style is read from the document when the event arrives, not
                    // taken from the event itself.
                    ComputedCSSStyleDeclaration currentStyle = spellChecker.getEditorKit().getStyledDocument().getComputedStyle(node);

                    // If both are null there is no style change at all.
                    if (beforeStyle!=null || currentStyle!=null){
                        // A style that appears or disappears may switch spell checking on or off,
                        // so the node is checked again.
                        if (beforeStyle==null || currentStyle==null){
                            // One of them is null so take the recheck!
                            recheck(node);
                        } else {
                            // Now both are not null so check for spell check state.
                            CSSValueImpl before_value = getSpellCheckValue(beforeStyle);
                            CSSValueImpl now_value = getSpellCheckValue(currentStyle);

                            // If both are null nothing has changed.
                            if (before_value != null || now_value != null) {
                                // If the property is present on only one side, the spell check
                                // state may have changed.
                                if (before_value == null || now_value == null) {
                                    // We just can assume, that a change in the amount of using a setting now leads to a recheck!
                                    recheck(node);
                                } else {
                                    // Now compare both.
                                    if (!before_value.getCssText().equals(now_value.getCssText())) {
                                        recheck(node);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Search in the style declaration for the spellcheck style attribute and read it out as css value implementation.
     *
     * @param beforeStyle The style to get the value for.
     * @return The css value implementation, or null if the style is null.
     */
    private CSSValueImpl getSpellCheckValue(ComputedCSSStyleDeclaration beforeStyle) {
        if (beforeStyle != null) {
            // The cast assumes the declaration returns CSSValueImpl for this property.
            return (CSSValueImpl)beforeStyle.getPropertyCSSValue("-ro-spellcheck");
        }
        return null;
    }
}
