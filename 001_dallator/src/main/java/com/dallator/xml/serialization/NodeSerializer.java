/*
 * Serializes a node as XHTML or HTML text, with the output format, the XML declaration and the
 * document type declaration each switched on or off.
 */
package com.dallator.xml.serialization;

import com.dallator.xml.sourceloader.XMLSerializer;

/**
 * Node serializer with a choice of output format.
 */
public class NodeSerializer extends XMLSerializer {

    public NodeSerializer() {
        super();
    }

    public void setXmlDeclaration(boolean xmlDeclaration) {
        setXMLDeclaration(xmlDeclaration);
    }

    public void setDoctype(boolean doctype) {
        setWriteDoctype(doctype);
    }

    /**
     * "html" writes HTML, any other format XHTML.
     */
    public void setOutputFormat(String outputFormat) {
        setHTMLOutput("html".equalsIgnoreCase(outputFormat));
    }
}
