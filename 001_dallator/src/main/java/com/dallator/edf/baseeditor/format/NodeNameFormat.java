package com.dallator.edf.baseeditor.format;

import com.dallator.edf.format.NodeProperty;

import org.w3c.dom.Node;

/**
 * This node property identifies a node by it's node name.
 */
public class NodeNameFormat extends NodeProperty {

    private String nodeName;

    /**
     * Constructor for the node name format with id and node name.
     *
     * @param id       the id of the format.
     * @param nodeName the nodeName string.
     */
    public NodeNameFormat(int id, String nodeName) {
        super(id);
        this.nodeName = nodeName;
    }

    /**
     * Checks if the given node is formatted.
     *
     * @param node the node to check.
     * @return true if this format is applied, false otherwise.
     */
    @Override
    public boolean isFormatted(Node node) {
        // Matches only on an exact, case-sensitive node name, and a node that carries any
        // attribute at all never counts as formatted, even when its name matches.
        if (node.getNodeName().equals(nodeName)) {
            if (node.hasAttributes()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Not supported; only prints a stack trace.
     */
    @Override
    public void addFormat(Node node) {
        // Callers get no exception back; the stack trace is printed and the node stays unchanged.
        try {
            throw new Exception("Method not implemented");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove this format from the given node.
     *
     * @param node the node to format.
     */
    @Override
    public void removeFormat(Node node) {
    }

}
