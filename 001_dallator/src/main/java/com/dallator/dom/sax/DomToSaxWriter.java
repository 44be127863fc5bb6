/*
 * Converts a DOM node and its subtree into SAX events, reporting elements, text, processing
 * instructions and entity references to a required ContentHandler, and comments, CDATA boundaries
 * and the doctype to an optional LexicalHandler. traverse walks the tree depth-first without
 * recursion: it emits start events while descending and end events while climbing back. A single
 * inner Attributes adapter is refilled for each element and passed to startElement. Namespace URIs
 * are reported as the empty string when the DOM has none.
 */
package com.dallator.dom.sax;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class DomToSaxWriter {

    /**
     * SAX uses "" rather than null for "no namespace", so DOM namespace URIs pass through here
     * before being reported or compared.
     */
    private static String emptyIfNull(String in) {
        if (in == null) {
            return "";
        }
        return in;
    }

    private final ContentHandler contentHandler;
    private final LexicalHandler lexicalHandler;
    /**
     * One instance is reused for every element, so its contents only mean something during the
     * startElement call that receives it.
     */
    private final DomAttributes attributes;

    /**
     * The lexical handler may be null, in which case comments and the doctype are dropped and
     * CDATA is reported as plain characters.
     */
    public DomToSaxWriter(ContentHandler contentHandler, LexicalHandler lexicalHandler) {
        attributes = new DomAttributes();
        if (contentHandler == null) {
            throw new IllegalArgumentException("ContentHandler must not be null.");
        }
        this.contentHandler = contentHandler;
        this.lexicalHandler = lexicalHandler;
    }

    /**
     * Emits events for node and everything below it, but never for its siblings or ancestors; node
     * must be non-null because its type is read first. Document start and end events appear only
     * when node is a Document. Trace for a document holding a(b, "t"): startDocument, start a,
     * start b, end b, characters t, end a, endDocument.
     */
    public void traverse(Node node) throws SAXException {
        // implements a non-recursive travere of the document nodes

        Node nextNode;
        Node currentNode = node;

        while (true) {

            switch (currentNode.getNodeType()) {
                case Node.COMMENT_NODE: {
                    if (null != lexicalHandler) {
                        char[] chars = currentNode.getNodeValue().toCharArray();
                        lexicalHandler.comment(chars, 0, chars.length);
                    }
                }
                break;
                case Node.DOCUMENT_NODE: {
                    contentHandler.startDocument();
                }
                break;

                // Only the name and the public and system ids are reported, so startDTD is
                // followed at once by endDTD with no declarations between them.
                case Node.DOCUMENT_TYPE_NODE: {
                    if (null != lexicalHandler) {
                        DocumentType doctype = (DocumentType) currentNode;
                        lexicalHandler.startDTD(doctype.getName(),
                                doctype.getPublicId(),
                                doctype.getSystemId());
                        lexicalHandler.endDTD();
                    }
                }
                break;

                // Nodes built without namespace support have a null local name, so the qualified
                // node name stands in for it.
                case Node.ELEMENT_NODE: {
                    attributes.setAttributes(currentNode.getAttributes());
                    String localName = currentNode.getLocalName();
                    contentHandler.startElement(emptyIfNull(currentNode.getNamespaceURI()),
                            null == localName ? currentNode.getNodeName() : localName, currentNode.getNodeName(), attributes);
                    // Detaches the attribute map once the handler has returned.
                    attributes.clear();
                }
                break;

                case Node.PROCESSING_INSTRUCTION_NODE: {
                    contentHandler.processingInstruction(currentNode.getNodeName(), currentNode.getNodeValue());
                }
                break;
                case Node.CDATA_SECTION_NODE: {
                    boolean isLexicalNotNull = null != lexicalHandler;

                    if (isLexicalNotNull) {
                        lexicalHandler.startCDATA();
                    }

                    char[] chars = currentNode.getNodeValue().toCharArray();
                    contentHandler.characters(chars, 0, chars.length);

                    if (isLexicalNotNull) {
                        lexicalHandler.endCDATA();
                    }
                }
                break;

                case Node.TEXT_NODE: {
                    char[] chars = currentNode.getNodeValue().toCharArray();
                    contentHandler.characters(chars, 0, chars.length);
                }
                break;
                // Only the skipped event comes from here; if the DOM has expanded the reference,
                // its children are still visited below and their content is reported as well.
                case Node.ENTITY_REFERENCE_NODE: {
                    contentHandler.skippedEntity(currentNode.getNodeName());
                }
                break;
            }

            // Does current have children?
            if ((nextNode = currentNode.getFirstChild()) != null) {
                // Pre-order descent: a parent's start event has already been sent before its first
                // child is handled.
                currentNode = nextNode;
                continue; // if has child, loop
            }

            // No children:
            while (true) {

                // if EndElement reached for kids, then generate end event
                switch (currentNode.getNodeType()) {
                    // Reached only for a node with no unvisited children: either a leaf or an
                    // ancestor being climbed back to, so end events come after all descendants.
                    case Node.ELEMENT_NODE: {
                        String localName = currentNode.getLocalName();
                        contentHandler.endElement(emptyIfNull(currentNode.getNamespaceURI()),
                                null == localName ? currentNode.getNodeName() : localName, currentNode.getNodeName());
                    }
                    break;
                    case Node.DOCUMENT_NODE: {
                        contentHandler.endDocument();
                    }
                    break;
                }

                // If we came in at the global level, stop
                if (currentNode == node) {
                    break;
                }

                // If there is a sibling, exit the inner loop,
                // and process it
                if ((nextNode = currentNode.getNextSibling()) != null) {
                    break;
                }

                // With no sibling left, climbing to the parent lets the next pass of this loop
                // close it; this repeats until a sibling is found or node is reached.
                currentNode = currentNode.getParentNode();
            }

            // Done?
            if (currentNode == node) {
                // Covers both finishing at node and the case where node itself had a sibling, so
                // that sibling is never visited.
                break;
            }

            // do horizontal traversal
            currentNode = nextNode;
        }
    }

    /**
     * Adapts a DOM NamedNodeMap to the SAX Attributes interface by index; length is cached when
     * the map is set.
     */
    private class DomAttributes implements Attributes {
        private NamedNodeMap attributeMap;
        private int length;

        public void setAttributes(NamedNodeMap attributes) {
            this.attributeMap = attributes;
            length = attributes.getLength();
        }

        public void clear() {
            this.attributeMap = null;
        }

        /**
         * Matches the qualified name exactly, in map order, returning the first hit or -1.
         */
        public int getIndex(String name) {
            for (int i = 0; i < length; i++) {
                if (attributeMap.item(i).getNodeName().equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * An attribute without a namespace matches uri "" because of emptyIfNull; attributes with
         * no local name never match here.
         */
        public int getIndex(String uri, String localName) {
            for (int i = 0; i < length; i++) {
                Node attr = attributeMap.item(i);
                if (null != attr.getLocalName() && attr.getLocalName().equals(localName) && emptyIfNull(attr.getNamespaceURI()).equals(uri)) {
                    return i;
                }
            }
            return -1;
        }

        public int getLength() {
            return length;
        }

        public String getLocalName(int index) {
            if (index < length && index >= 0) {
                return attributeMap.item(index).getLocalName();
            }
            return null;
        }

        public String getQName(int index) {
            if (index < length && index >= 0) {
                return attributeMap.item(index).getNodeName();
            }
            return null;
        }

        /**
         * An attribute whose local name is "id", in any namespace, is reported as type ID; every
         * other attribute is CDATA, and an index outside 0..length-1 gives null.
         */
        public String getType(int index) {
            if (index < length && index >= 0) {
                return "id".equals(attributeMap.item(index).getLocalName()) ? "ID" : "CDATA";
            }
            return null;
        }

        public String getType(String name) {
            int index = getIndex(name);
            if (index == -1) {
                return null;
            }
            return getType(index);
        }

        public String getType(String uri, String localName) {
            int index = getIndex(uri, localName);
            if (index == -1) {
                return null;
            }
            return getType(index);
        }

        /**
         * Returns "" for an attribute without a namespace, unlike getLocalName, which may return
         * null.
         */
        public String getURI(int index) {
            if (index < length && index >= 0) {
                return emptyIfNull(attributeMap.item(index).getNamespaceURI());
            }
            return null;
        }

        public String getValue(int index) {
            if (index < length && index >= 0) {
                return attributeMap.item(index).getNodeValue();
            }
            return null;
        }

        public String getValue(String qName) {
            int index = getIndex(qName);
            if (index == -1) {
                return null;
            }
            return getValue(index);
        }

        public String getValue(String uri, String localName) {
            int index = getIndex(uri, localName);
            if (index == -1) {
                return null;
            }
            return getValue(index);
        }
    }
}
