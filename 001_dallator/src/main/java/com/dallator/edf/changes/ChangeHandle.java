/*
 * Pairs a change record node with its component's editor kit. getId reads the node's "id"
 * attribute, passing null as the fallback.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.DomUtils;

import org.w3c.dom.Node;

class ChangeHandle {
    private XMLEditorKit editorKit = null;
    private Node node = null;

    public ChangeHandle(XMLEditorKit editorKit, Node node) {
        this.editorKit = editorKit;
        this.node = node;
    }

    public XMLEditorKit getEditorKit() {
        return this.editorKit;
    }

    public Node getNode() {
        return this.node;
    }

    public String getId() {
        return DomUtils.getAttributeValue(this.node, "id", null, true);
    }

}
