/*
 * The CSS configuration of (X)HTML-like documents: "style" holds the inline style, "class" the
 * class names, "id" and "xml:id" the id, "lang" and "xml:lang" the language (xml:lang first).
 * Attributes in another namespace play no role. Type selectors match elements in the XHTML
 * namespace or in no namespace without regard to case, and all other nodes case-sensitively.
 */
package com.dallator.xml.core.model.style;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default CSS configuration of the program's documents.
 */
public class DefaultCSSConfiguration extends StyleRule {

    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    public DefaultCSSConfiguration() {
        super();
    }

    protected String getStyleAttributeName() {
        return "style";
    }

    protected String getClassAttributeName() {
        return "class";
    }

    /**
     * True for an attribute of the given name without namespace, or in the XHTML namespace.
     */
    private static boolean isPlainAttribute(Attr attribute, String name) {
        if (attribute == null) {
            return false;
        }
        final String ns = attribute.getNamespaceURI();
        final String local = (attribute.getLocalName() != null) ? attribute.getLocalName() : attribute.getName();
        return name.equals(local) && (ns == null || XHTML_NAMESPACE.equals(ns));
    }

    private static boolean isXMLAttribute(Attr attribute, String name) {
        if (attribute == null) {
            return false;
        }
        return XML_NAMESPACE.equals(attribute.getNamespaceURI())
            ? name.equals(attribute.getLocalName())
            : ("xml:" + name).equals(attribute.getName());
    }

    public boolean isStyleAttribute(Attr attribute) {
        return isPlainAttribute(attribute, "style");
    }

    public boolean isIdAttribute(Attr attribute) {
        return isPlainAttribute(attribute, "id") || isXMLAttribute(attribute, "id");
    }

    public boolean isClassAttribute(Attr attribute) {
        return isPlainAttribute(attribute, "class");
    }

    public boolean isLanguageAttribute(Attr attribute) {
        return isPlainAttribute(attribute, "lang") || isXMLAttribute(attribute, "lang");
    }

    public String getLanguage(Element element, String fallBack) {
        if (element != null) {
            String lang = element.getAttributeNS(XML_NAMESPACE, "lang");
            if (lang == null || lang.length() == 0) {
                lang = element.getAttribute("xml:lang");
            }
            if (lang == null || lang.length() == 0) {
                lang = element.getAttribute("lang");
            }
            if (lang != null && lang.length() > 0) {
                return lang;
            }
        }
        return fallBack;
    }

    public boolean useCaseSensitiveSelector(Node node) {
        if (node == null) {
            return true;
        }
        final short type = node.getNodeType();
        if (type != Node.ELEMENT_NODE && type != Node.ATTRIBUTE_NODE) {
            return true;
        }
        final String ns = node.getNamespaceURI();
        return !(ns == null || XHTML_NAMESPACE.equals(ns));
    }
}
