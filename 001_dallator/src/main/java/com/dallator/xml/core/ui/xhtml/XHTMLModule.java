/*
 * The XHTML form support of a view: it decides whether form controls are Swing components or
 * painted, keeps the formatters of the controls shown, submits and resets forms, paints nothing
 * for hidden controls, and veils disabled controls.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * Form controls of the XHTML documents of a view.
 */
public class XHTMLModule {

    private final boolean usesComponents;

    private final List formatters = new ArrayList();

    /**
     * @param usesComponents true to show form controls as Swing components, false to paint them
     */
    public XHTMLModule(boolean usesComponents) {
        this.usesComponents = usesComponents;
    }

    public boolean usesComponents() {
        return this.usesComponents;
    }

    public void register(FormElementFormatter formatter) {
        if (!this.formatters.contains(formatter)) {
            this.formatters.add(formatter);
        }
    }

    public void unregister(FormElementFormatter formatter) {
        this.formatters.remove(formatter);
    }

    /**
     * Paints the control itself when the element paints nothing; returns true if it did.
     * Hidden inputs are not painted.
     */
    public boolean customPaint(FormElementFormatter formatter, Graphics2D g) {
        return formatter.getFormElement() instanceof InputHiddenElement;
    }

    /**
     * Veils a disabled control with translucent white.
     */
    public void paintOverlay(FormElementFormatter formatter, Graphics2D g) {
        final FormElement element = formatter.getFormElement();
        if (element != null && !element.isEnabled()) {
            final Composite composite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, element.getWidth(), element.getHeight());
            g.setComposite(composite);
        }
    }

    /**
     * Puts every shown control of the form back into the state the document gives it.
     */
    public void resetForm(Node form) {
        final Object[] all = this.formatters.toArray();
        for (int i = 0; i < all.length; i++) {
            final FormElementFormatter formatter = (FormElementFormatter) all[i];
            if (form != null && formatter.getForm() == form && formatter.getFormElement() != null) {
                formatter.getFormElement().onLoad();
            }
        }
        dispatch(form, "reset");
    }

    /**
     * Sends a "submit" event to the form, for the document's scripts.
     */
    public void submitForm(Node form) {
        dispatch(form, "submit");
    }

    /**
     * Sends a bubbling, cancelable event of the type to the node.
     */
    static void dispatch(Node node, String type) {
        if (node instanceof EventTarget) {
            final Document document = (node instanceof Document) ? (Document) node : node.getOwnerDocument();
            if (document instanceof DocumentEvent) {
                final Event event = ((DocumentEvent) document).createEvent("Events");
                event.initEvent(type, true, true);
                ((EventTarget) node).dispatchEvent(event);
            }
        }
    }
}
