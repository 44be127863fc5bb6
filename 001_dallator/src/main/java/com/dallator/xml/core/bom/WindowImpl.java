/*
 * The window of an HTML document: the view its scripts and elements see. It answers computed
 * styles through the document's style engine, and knows the view root that shows the document
 * once the view has registered itself (null until then).
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.views.DocumentView;

/**
 * Window of an HTML document.
 */
public class WindowImpl implements ViewCSS {

    private final HTMLDocumentImpl document;

    private ViewRoot viewRoot = null;

    public WindowImpl(HTMLDocumentImpl document) {
        this.document = document;
    }

    public DocumentView getDocument() {
        return this.document;
    }

    /**
     * @return the computed style from the document's style engine
     */
    public CSSStyleDeclaration getComputedStyle(Element element, String pseudoElement) {
        return this.document.getStyleView().getComputedStyle(element, pseudoElement);
    }

    /**
     * @return the view root showing the document, or null while no view has registered
     */
    public ViewRoot getViewRoot() {
        return this.viewRoot;
    }

    /**
     * Registers the view root that shows the document.
     */
    public void setViewRoot(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }
}
