/*
 * Turns a source (the text of a document, or the system id to read it from) into an XMLContainer:
 * it parses the source with a DOMParserExt into an XHTML document (HTMLDocumentImpl) or, for the
 * plain XML document type, a ValidatingDocument, sets the document URI from the base URI or the
 * source's system id, and cleans the document up to the set level. Cleanup 1 removes the white
 * space text between the parts of the document structure that is never shown (inside html, head,
 * tables and lists); cleanup 2 also removes the white space text that stands only between block
 * elements; cleanup 3 also completes the document skeleton with head, title and body.
 * Subclasses can supply their own parser and source reader.
 */
package com.dallator.xml.sourceloader;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.model.dom.ValidatingDocument;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses sources into document containers.
 */
public class XMLProcessor {

    /** Elements whose white space children are never shown. */
    private static final Set STRUCTURE_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "html", "head", "table", "thead", "tbody", "tfoot", "tr", "colgroup", "ul", "ol", "dl",
        "select", "optgroup", "frameset", "menu", "dir"
    }));

    /** Elements that are laid out as blocks. */
    private static final Set BLOCK_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "address", "blockquote", "body", "caption", "center", "col", "colgroup", "dd", "dir", "div",
        "dl", "dt", "fieldset", "form", "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr",
        "html", "isindex", "legend", "li", "menu", "noframes", "noscript", "ol", "p", "pre", "table",
        "tbody", "td", "tfoot", "th", "thead", "tr", "ul", "title", "meta", "link", "style", "base"
    }));

    /** Elements whose white space is content. */
    private static final Set PRESERVING_ELEMENTS = new HashSet(Arrays.asList(new String[] {
        "pre", "textarea", "script", "style", "listing", "xmp", "plaintext"
    }));

    private int cleanup = 0;

    private int documentType = XMLContainer.DOCUMENT_TYPE_XHTML;

    private String baseURI = null;

    public XMLProcessor() {
        super();
    }

    /**
     * Sets the cleanup level, 0 (none) to 3.
     */
    public void setCleanup(int cleanup) {
        this.cleanup = cleanup;
    }

    /**
     * Sets the document type, one of the XMLContainer document types.
     */
    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    /**
     * Sets the URI the document is located at; null takes the source's system id.
     */
    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    protected DOMParserExt createDOMParser() {
        return new DOMParserExt();
    }

    protected StringReader createSourceReader(String source) {
        return new StringReader(source);
    }

    /**
     * Parses the source and returns the container of the cleaned up document.
     */
    public XMLContainer process(XMLSource source) throws IOException, SAXException, TransformerException {
        final DOMParserExt parser = createDOMParser();
        final String documentClass = (this.documentType == XMLContainer.DOCUMENT_TYPE_XML)
            ? ValidatingDocument.class.getName() : DOMParserExt.XHTML_DOCUMENT_CLASS;
        parser.setProperty(DOMParserExt.DOCUMENT_CLASS_NAME_PROPERTY, documentClass);

        final InputSource input;
        if (source.getDocument() != null) {
            input = new InputSource(createSourceReader(source.getDocument()));
            input.setSystemId(source.getSystemId());
        } else {
            input = new InputSource(source.getSystemId());
            input.setEncoding(source.getEncoding());
        }
        parser.parse(input);
        final ValidatingDocument document = (ValidatingDocument) parser.getDocument();

        final String uri = (this.baseURI != null) ? this.baseURI : source.getSystemId();
        if (uri != null) {
            document.setDocumentURI(uri);
        }
        if (source.getEncoding() != null) {
            document.setInputEncoding(source.getEncoding());
        }
        cleanUp(document);

        final XMLContainer container = new XMLContainer();
        container.setDocumentType(this.documentType);
        container.setDocument(document);
        return container;
    }

    private void cleanUp(Document document) {
        if (this.cleanup >= 1 && document.getDocumentElement() != null) {
            removeWhiteSpace(document.getDocumentElement());
        }
        if (this.cleanup >= 3) {
            completeSkeleton(document);
        }
    }

    private static String nameOf(Node node) {
        final String name = (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
        return name.toLowerCase(Locale.ENGLISH);
    }

    private static boolean isWhiteSpace(Node node) {
        return node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0;
    }

    private static boolean isBlockOrNone(Node node) {
        return node == null || (node.getNodeType() == Node.ELEMENT_NODE && BLOCK_ELEMENTS.contains(nameOf(node)));
    }

    private void removeWhiteSpace(Element element) {
        final String name = nameOf(element);
        if (PRESERVING_ELEMENTS.contains(name)) {
            return;
        }
        final boolean structure = STRUCTURE_ELEMENTS.contains(name);
        boolean hasBlock = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            hasBlock |= child.getNodeType() == Node.ELEMENT_NODE && BLOCK_ELEMENTS.contains(nameOf(child));
        }
        Node child = element.getFirstChild();
        while (child != null) {
            final Node next = child.getNextSibling();
            if (isWhiteSpace(child)) {
                if (structure || (this.cleanup >= 2 && hasBlock
                    && isBlockOrNone(child.getPreviousSibling()) && isBlockOrNone(next))) {
                    element.removeChild(child);
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                removeWhiteSpace((Element) child);
            }
            child = next;
        }
    }

    /**
     * Gives the html element a head with a title, and a body.
     */
    private static void completeSkeleton(Document document) {
        final Element html = document.getDocumentElement();
        if (html == null || !"html".equals(nameOf(html))) {
            return;
        }
        final String ns = html.getNamespaceURI();
        Element head = childNamed(html, "head");
        if (head == null) {
            head = document.createElementNS(ns, prefixed(html, "head"));
            html.insertBefore(head, html.getFirstChild());
        }
        if (childNamed(head, "title") == null) {
            head.appendChild(document.createElementNS(ns, prefixed(html, "title")));
        }
        if (childNamed(html, "body") == null && childNamed(html, "frameset") == null) {
            html.appendChild(document.createElementNS(ns, prefixed(html, "body")));
        }
    }

    private static String prefixed(Element element, String localName) {
        return (element.getPrefix() != null) ? element.getPrefix() + ":" + localName : localName;
    }

    private static Element childNamed(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(child))) {
                return (Element) child;
            }
        }
        return null;
    }
}
