/*
 * The Xerces DOM parser configured to build the program's documents: it creates an
 * HTMLDocumentImpl (or the document class set through the document-class-name property) node by
 * node through the document's own factory methods, expands entity references, reads the
 * character entities of the W3C XHTML DTDs from a built-in declaration list instead of loading
 * the DTDs, and at the end of the document hands the nodes that carry style sheets (style and
 * link elements, xml-stylesheet processing instructions) to the document, which builds its style
 * sheet list from them.
 */
package com.dallator.xml.core.model.dom.parser;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XNIException;
import com.dallator.xml.core.model.dom.ValidatingDocument;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * DOM parser producing the program's documents.
 */
public class DOMParserExt extends DOMParser {

    public static final String DOCUMENT_CLASS_NAME_PROPERTY =
        "http://apache.org/xml/properties/dom/document-class-name";

    /**
     * The class of XHTML documents, named so that the parser does not depend on the HTML element
     * classes.
     */
    public static final String XHTML_DOCUMENT_CLASS = "com.dallator.xml.core.model.dom.html.HTMLDocumentImpl";

    public DOMParserExt() {
        super();
        try {
            setProperty(DOCUMENT_CLASS_NAME_PROPERTY, XHTML_DOCUMENT_CLASS);
            setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
            setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);
            setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXNotRecognizedException e) {
            throw new IllegalStateException(e);
        } catch (SAXNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        setEntityResolver(new XHTMLEntityResolver());
    }

    /**
     * Hands the style sheet carrying nodes of the finished document to it.
     */
    public void endDocument(Augmentations augs) throws XNIException {
        super.endDocument(augs);
        final Document document = this.fDocument;
        if (document instanceof ValidatingDocument) {
            final List linkStyleNodes = new ArrayList();
            collectLinkStyleNodes(document, linkStyleNodes);
            ((ValidatingDocument) document).setLinkStyleNodeList(linkStyleNodes);
        }
    }

    private static void collectLinkStyleNodes(Node node, List found) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof LinkStyle) {
                found.add(child);
            }
            collectLinkStyleNodes(child, found);
        }
    }

    /**
     * Answers the W3C XHTML DTDs with the XHTML character entity declarations; other entities
     * are resolved as usual.
     */
    static final class XHTMLEntityResolver implements EntityResolver {

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            if (XHTMLEntities.isXHTMLDTD(publicId, systemId)) {
                final InputSource source = new InputSource(new StringReader(XHTMLEntities.getDeclarations()));
                source.setPublicId(publicId);
                source.setSystemId(systemId);
                return source;
            }
            return null;
        }
    }
}
