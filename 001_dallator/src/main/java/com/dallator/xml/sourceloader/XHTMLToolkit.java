/*
 * Helpers for XHTML documents: finding the body, reading the title, setting meta elements, and
 * the user agent style sheet of XHTML 1.0 Transitional (a resource beside this class) that styled
 * XHTML documents are shown with.
 */
package com.dallator.xml.sourceloader;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLDocument;

/**
 * XHTML document helpers.
 */
public final class XHTMLToolkit {

    /** Name of the XHTML 1.0 Transitional user agent style sheet resource. */
    public static final String XHTML1_TRANSITIONAL_CSS = "xhtml1-transitional.css";

    /** URL of the XHTML 1.0 Transitional user agent style sheet; the sheet's href. */
    public static final String XHTML1_TRANSITIONAL_CSS_URL = resourceURL(XHTML1_TRANSITIONAL_CSS);

    private XHTMLToolkit() {
    }

    private static String resourceURL(String name) {
        final URL url = XHTMLToolkit.class.getResource(name);
        return (url != null) ? url.toString() : name;
    }

    private static String nameOf(Node node) {
        final String name = (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
        return name.toLowerCase(Locale.ENGLISH);
    }

    private static Element childNamed(Node parent, String name) {
        if (parent != null) {
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(child))) {
                    return (Element) child;
                }
            }
        }
        return null;
    }

    /**
     * @return the body element of the document (a child of its html element), or null
     */
    public static Element getBody(Document document) {
        if (document == null) {
            return null;
        }
        final Element root = document.getDocumentElement();
        if (root == null) {
            return null;
        }
        if ("body".equals(nameOf(root))) {
            return root;
        }
        return childNamed(root, "body");
    }

    /**
     * @return the text of the document's title element, or "" without one
     */
    public static String getTitle(Document document) {
        if (document instanceof HTMLDocument) {
            return ((HTMLDocument) document).getTitle();
        }
        final Element root = (document != null) ? document.getDocumentElement() : null;
        final Element title = childNamed(childNamed(root, "head"), "title");
        return (title != null) ? title.getTextContent().trim() : "";
    }

    /**
     * Sets the content of the meta element with the given http-equiv (or, with a null
     * http-equiv, the given name), compared without regard to case. Without such an element one
     * is added to the head when create is set. A scheme, when given, is set too.
     */
    public static void setMetaElement(Document document, String httpEquiv, String name, boolean create,
                                      String content, String scheme) {
        final Element root = (document != null) ? document.getDocumentElement() : null;
        final Element head = childNamed(root, "head");
        if (head == null) {
            return;
        }
        final String attribute = (httpEquiv != null) ? "http-equiv" : "name";
        final String value = (httpEquiv != null) ? httpEquiv : name;
        if (value == null) {
            return;
        }
        Element meta = null;
        for (Node child = head.getFirstChild(); child != null && meta == null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "meta".equals(nameOf(child))
                && value.equalsIgnoreCase(((Element) child).getAttribute(attribute))) {
                meta = (Element) child;
            }
        }
        if (meta == null) {
            if (!create) {
                return;
            }
            final String prefix = head.getPrefix();
            meta = document.createElementNS(head.getNamespaceURI(), (prefix != null) ? prefix + ":meta" : "meta");
            meta.setAttribute(attribute, value);
            head.insertBefore(meta, head.getFirstChild());
        }
        meta.setAttribute("content", (content != null) ? content : "");
        if (scheme != null) {
            meta.setAttribute("scheme", scheme);
        }
    }

    /**
     * Parses the XHTML 1.0 Transitional user agent style sheet; its href is
     * XHTML1_TRANSITIONAL_CSS_URL.
     */
    public static CSSStyleSheetImpl getXHTMLTransitionalStyleSheet() throws IOException {
        final URL url = XHTMLToolkit.class.getResource(XHTML1_TRANSITIONAL_CSS);
        if (url == null) {
            throw new IOException("Missing resource " + XHTML1_TRANSITIONAL_CSS);
        }
        final CSSStyleSheetImpl sheet =
            (CSSStyleSheetImpl) new CSSOMParser().parseStyleSheet(new InputSource(url.toString()));
        sheet.setHref(XHTML1_TRANSITIONAL_CSS_URL);
        return sheet;
    }

    /**
     * Adds the sheet to the user agent style sheets of the styled document when the container
     * holds an (X)HTML document; a null sheet stands for the XHTML 1.0 Transitional sheet (the
     * print copy of a document asks for it so). A null styled document adds nothing.
     */
    public static void addXHTMLStylesToStyledDocument(CSSStyledDocument styledDocument, XMLContainer container,
                                                      CSSStyleSheetImpl styleSheet) {
        if (styledDocument == null) {
            return;
        }
        if (container != null && container.getDocumentType() == XMLContainer.DOCUMENT_TYPE_XML
            && !(container.getDocument() instanceof HTMLDocument)) {
            return;
        }
        if (styleSheet == null) {
            try {
                styleSheet = getXHTMLTransitionalStyleSheet();
            } catch (IOException e) {
                return;
            }
        }
        styledDocument.addUserAgentStyleSheet(styleSheet);
    }
}
