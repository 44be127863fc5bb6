/*
 * The DOM implementation of the program's documents: documents it creates are XHTML documents
 * (HTMLDocumentImpl, loaded by name, as the parser does), whose XHTML elements come from
 * HTMLDOMConfig and whose other elements are validating elements.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.PSVIDOMImplementationImpl;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;

/**
 * DOM implementation creating the program's documents.
 */
public class PSVIDOMImplementationImplExt extends PSVIDOMImplementationImpl {

    private static final PSVIDOMImplementationImplExt singleton = new PSVIDOMImplementationImplExt();

    public PSVIDOMImplementationImplExt() {
        super();
    }

    /**
     * @return the shared instance
     */
    public static DOMImplementation getDOMImplementation() {
        return singleton;
    }

    protected CoreDocumentImpl createDocument(DocumentType doctype) {
        try {
            return (CoreDocumentImpl) Class.forName(DOMParserExt.XHTML_DOCUMENT_CLASS)
                .getConstructor(new Class[] { DocumentType.class }).newInstance(new Object[] { doctype });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
