/*
 * Holds a loaded document together with the kind of document it is (plain XML, HTML or XHTML),
 * as a loader hands it to the editor component. A clone holds a deep copy of the document, so it
 * can be laid out (for printing, say) without touching the original.
 */
package com.dallator.xml.sourceloader;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.layout.LayoutBox;

/**
 * A document and its document type.
 */
public class XMLContainer implements LayoutBox, Cloneable {

    /** A plain XML document. */
    public static final int DOCUMENT_TYPE_XML = 0;

    /** An HTML document. */
    public static final int DOCUMENT_TYPE_HTML = 1;

    /** An XHTML document. */
    public static final int DOCUMENT_TYPE_XHTML = 2;

    private ValidatingDocument document = null;

    private int documentType = DOCUMENT_TYPE_XHTML;

    public XMLContainer() {
        super();
    }

    public ValidatingDocument getDocument() {
        return this.document;
    }

    /**
     * Every document of the program is a ValidatingDocument, which the cast relies on.
     */
    public void setDocument(PSVIDocumentImplExt document) {
        this.document = (ValidatingDocument) document;
    }

    public int getDocumentType() {
        return this.documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    /**
     * @return a container of the same type holding a deep copy of the document
     */
    public Object clone() {
        try {
            final XMLContainer copy = (XMLContainer) super.clone();
            if (this.document != null) {
                copy.document = (ValidatingDocument) this.document.cloneNode(true);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
