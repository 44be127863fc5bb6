/*
 * The XHTML form support of a view: it decides whether form controls are Swing components or
 * painted, keeps the formatters of the controls shown, submits and resets forms, paints nothing
 * for hidden controls, and veils disabled controls. Attached to a document, it runs the document's
 * scripts (Rhino, through a JavaScriptContext) and its on... event handler attributes.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import com.dallator.xml.core.ui.xhtml.script.JavaScriptContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Form controls of the XHTML documents of a view.
 */
public class XHTMLModule {

    private final boolean usesComponents;

    private final List formatters = new ArrayList();

    /**
     * The events whose handler attributes (onclick, onsubmit, ...) the scripts of an attached
     * document get.
     */
    static final String[] HANDLED_EVENTS = {"click", "dblclick", "mousedown", "mouseup", "mouseover",
        "mouseout", "keydown", "keyup", "submit", "reset", "change"};

    private Document document;

    private JavaScriptContext scriptContext;

    private final EventListener handlerListener = new EventListener() {
        public void handleEvent(Event event) {
            if (scriptContext != null && event.getTarget() instanceof Node) {
                // the handlers of the target and of its ancestors, as the event bubbles
                scriptContext.executeScriptForNode((Node) event.getTarget(), "on" + event.getType());
            }
        }
    };

    /**
     * @param usesComponents true to show form controls as Swing components, false to paint them
     */
    public XHTMLModule(boolean usesComponents) {
        this.usesComponents = usesComponents;
    }

    public boolean usesComponents() {
        return this.usesComponents;
    }

    /**
     * Runs the scripts of the document: its script elements (JavaScript) in document order, then
     * the onload handler of its body; from then on the on... handler attributes of its elements
     * answer the events dispatched to them. The scripts run on the event dispatch thread after the
     * current event, when the view that shows the document is built (canvas scripts need its
     * colours and fonts). A document attached before is detached first.
     */
    public synchronized void attachDocument(final Document document) {
        detachDocument();
        if (document == null) {
            return;
        }
        this.document = document;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                synchronized (XHTMLModule.this) {
                    if (XHTMLModule.this.document == document && scriptContext == null) {
                        startScripts(document);
                    }
                }
            }
        });
    }

    private void startScripts(Document document) {
        this.scriptContext = new JavaScriptContext();
        this.scriptContext.setEnabled(true);
        this.scriptContext.init(document);
        for (int i = 0; i < HANDLED_EVENTS.length; i++) {
            ((EventTarget) document).addEventListener(HANDLED_EVENTS[i], this.handlerListener, false);
        }
        final List scripts = new ArrayList();
        Element body = null;
        for (Node node = document.getDocumentElement(); node != null; node = next(node, document)) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final String name = localName(node);
                if ("script".equalsIgnoreCase(name) && isJavaScript((Element) node)) {
                    scripts.add(node);
                } else if (body == null && "body".equalsIgnoreCase(name)) {
                    body = (Element) node;
                }
            }
        }
        for (int i = 0; i < scripts.size(); i++) {
            this.scriptContext.executeScript(null, ((Node) scripts.get(i)).getTextContent());
        }
        if (body != null && body.getAttribute("onload").length() > 0) {
            this.scriptContext.executeScript(null, body.getAttribute("onload"));
        }
    }

    /**
     * Stops the scripts of the attached document (the script context is released on the event
     * dispatch thread, where it runs).
     */
    public synchronized void detachDocument() {
        if (this.document != null) {
            final Document oldDocument = this.document;
            final JavaScriptContext oldContext = this.scriptContext;
            this.document = null;
            this.scriptContext = null;
            if (oldContext != null) {
                for (int i = 0; i < HANDLED_EVENTS.length; i++) {
                    ((EventTarget) oldDocument).removeEventListener(HANDLED_EVENTS[i], this.handlerListener, false);
                }
                if (EventQueue.isDispatchThread()) {
                    oldContext.release();
                } else {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            oldContext.release();
                        }
                    });
                }
            }
        }
    }

    /**
     * The script context of the attached document, or null.
     */
    public JavaScriptContext getJavaScriptContext() {
        return this.scriptContext;
    }

    private static boolean isJavaScript(Element script) {
        final String type = script.getAttribute("type").toLowerCase();
        final String language = script.getAttribute("language").toLowerCase();
        return (type.length() == 0 || type.indexOf("javascript") >= 0 || type.indexOf("ecmascript") >= 0)
            && (language.length() == 0 || language.indexOf("javascript") >= 0);
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The node after the given one in document order, below root.
     */
    private static Node next(Node node, Node root) {
        if (node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        for (; node != null && node != root; node = node.getParentNode()) {
            if (node.getNextSibling() != null) {
                return node.getNextSibling();
            }
        }
        return null;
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
