/*
 * The document type the editing code works with: a Xerces PSVI document with the full mutation
 * hooks, which offers undo, working sequences, CSS configuration and style sheet lists, and
 * creates the user interface events the view sends into the document (mouse, keyboard and text
 * input) and the style change events of the style engine. ValidatingDocument implements it.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.PSVIDocumentHooksImpl;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.model.dom.undo.UndoableDocument;
import com.dallator.xml.core.model.style.StyleRule;
import com.dallator.util.dom.IdMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.events.Event;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Document with undo, sequences, CSS support and user interface events.
 */
public abstract class PSVIDocumentImplExt
    extends PSVIDocumentHooksImpl
    implements SequencedDocument, UndoableDocument, DocumentStyle
{
    private static final long serialVersionUID = -1470954237015381346L;

    private transient IdMap idMap = null;

    protected PSVIDocumentImplExt()
    {
        super();
    }

    protected PSVIDocumentImplExt(DocumentType doctype)
    {
        super(doctype);
    }

    /**
     * @return the configuration that tells which attributes carry style, class, id and language
     */
    public abstract StyleRule getCSSConfiguration();

    /**
     * @return the style sheets of the document's style elements
     */
    public abstract StyleSheetList getEmbeddedStyleSheets();

    /**
     * @return the style sheets of the document's xml-stylesheet processing instructions
     */
    public abstract StyleSheetList getExternalStyleSheets();

    /**
     * Adds a style sheet to the document's style sheets.
     */
    public abstract void addStyleSheet(StyleSheet styleSheet);

    /**
     * @return the IDs of the document's elements, by the attributes the CSS configuration names
     */
    public IdMap getIdMap()
    {
        if (this.idMap == null)
            this.idMap = new IdMap(this, getCSSConfiguration());
        else
            this.idMap.setConfiguration(getCSSConfiguration());
        return this.idMap;
    }

    /**
     * Creates the style change event of the style engine and the user interface events; other
     * types are left to the DOM implementation.
     */
    public Event createEvent(String eventType)
    throws DOMException
    {
        if (CSSStyleChangedEvent.isCSSStyleChangedEvent(eventType))
            return new CSSStyleChangedEvent();
        if (MouseEventImpl.isMouseEvent(eventType))
            return new MouseEventImpl();
        if (KeyboardEventImpl.isKeyboardEvent(eventType))
            return new KeyboardEventImpl();
        if (TextEventImpl.isTextEvent(eventType))
            return new TextEventImpl();
        return super.createEvent(eventType);
    }
}
