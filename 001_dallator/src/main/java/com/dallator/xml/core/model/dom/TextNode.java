/*
 * The text node of the program's documents, created by createTextNode.
 */
package com.dallator.xml.core.model.dom;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/**
 * Text node of a ValidatingDocument.
 */
public class TextNode extends TextImpl {

    private static final long serialVersionUID = -8261546025349147323L;

    public TextNode(CoreDocumentImpl ownerDocument, String data) {
        super(ownerDocument, data);
    }
}
