/*
 * The attribute node of the program's documents, created by createAttribute and createAttributeNS,
 * with room for the schema information of a validated document.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.PSVIAttrNSImpl;

/**
 * Attribute node of a ValidatingDocument.
 */
public class AttributeNode extends PSVIAttrNSImpl {

    private static final long serialVersionUID = 5350851318233283914L;

    public AttributeNode(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName) {
        super(ownerDocument, namespaceURI, qualifiedName);
    }

    public AttributeNode(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName, String localName) {
        super(ownerDocument, namespaceURI, qualifiedName, localName);
    }
}
