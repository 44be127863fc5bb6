package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * A Class defining a list of allowed and supported node names.
 */
public class NodeFormatDescriptor extends FormatDescriptor {

    // The (simple) node names
    final String[] nodeNames;
    // Node names are case insensitive
    final boolean ignoreCase = true;
    // Cached hash code
    private int cachedHash;

    /**
     * Constructs a NodeFormatDescriptor object based on the given list of node names.
     *
     * @param nodeNameList a string array of valid node names
     */
    public NodeFormatDescriptor(String[] nodeNameList) {
        // The array is cloned so later changes to the caller's array cannot alter the allowed
        // names.
        if (nodeNameList != null)
            this.nodeNames = nodeNameList.clone();
        else
            nodeNames = null;
    }

    /**
     * Constructs a NodeFormatDescriptor object based on the given string. The string is tokenized by STRING_SPACE.
     *
     * @param inNodeNames a space separated list of valid node names
     */
    public NodeFormatDescriptor(String inNodeNames) {
        // Tokenizing on spaces turns "p div" into {"p", "div"}.
        this(StringToolkit.tokenize(inNodeNames, StringToolkit.STRING_SPACE));
    }

    /**
     * Returns the list of allowed node names.
     *
     * @return the array of node names, or null.
     */
    public String[] getNodeNameList() {
        return nodeNames;
    }

    /**
     * Returns the number of allowed node names.
     *
     * @return the number of node names, or 0 if no list is set
     */
    public int getNodeNameCount() {
        if (nodeNames != null)
            return nodeNames.length;
        return 0;
    }

    /**
     * Returns the specified name.
     *
     * @param index the index of the element to return
     * @return the node name at the index, or null
     */
    public String getNodeName(int index) {
        if (nodeNames != null)
            return nodeNames[index];
        return null;
    }

    /**
     * Returns the first node name.
     *
     * @return the first node name or null
     */
    public String getFirstNodeName() {
        // An empty but non-null list throws ArrayIndexOutOfBoundsException here instead of
        // returning null.
        if (nodeNames != null)
            return nodeNames[0];
        return null;
    }

    /**
     * Returns the last node name.
     *
     * @return the last node name or null
     */
    public String getLastNodeName() {
        // As with the first name, an empty list makes length - 1 equal to -1 and the index access
        // throws.
        if (nodeNames != null)
            return nodeNames[nodeNames.length - 1];
        return null;
    }

    /**
     * Returns the index position of inName if found.
     *
     * @return the index position of inName, or -1 if inName is not part of this descriptor.
     */
    public int getNodeNameIndex(String inName) {
        if (nodeNames != null && inName != null) {
            int l = nodeNames.length;
            for (int i = 0; i < l; i++) {
                // This always ignores case, which matches the ignoreCase field since that field is
                // always true.
                if (inName.equalsIgnoreCase(nodeNames[i]))
                    return i;
            }
        }
        return -1;
    }

    // ----------------------------------------------------------------
    // Format operations
    // ----------------------------------------------------------------

    /**
     * Returns the format for the given node name. If no value, the undefined format will be returned. If the value is
     * not one of the allowed node names, the empty format is returned.
     */
    public NodeFormat getNodeFormat(String inValue) {
        if (inValue == null)
            return (NodeFormat) getUndefinedFormat();
        if (nodeNames != null) {
            // Check if inValue is an allowed node name
            int l = nodeNames.length;
            for (int i = 0; i < l; i++) {
                if (StringToolkit.stringEquals(inValue, nodeNames[i], ignoreCase))
                    return new NodeFormat(this, inValue);
            }
            // A name not in the list yields the default format, not the undefined one.
            return (NodeFormat) getEmptyFormat();
        }
        // Any node name is accepted
        return new NodeFormat(this, inValue);
    }

    /**
     * Returns the specified node format.
     */
    public NodeFormat getNodeFormat(int index) {
        // Throws NullPointerException when no list is set, and out-of-bounds for an invalid index.
        return new NodeFormat(this, nodeNames[index]);
    }

    /**
     * Returns the first node format.
     */
    public NodeFormat getFirstNodeFormat() {
        // With a null list the name is null, so this returns the undefined format.
        return new NodeFormat(this, getFirstNodeName());
    }

    /**
     * Returns the last node format.
     */
    public NodeFormat getLastNodeFormat() {
        return new NodeFormat(this, getLastNodeName());
    }

    // ----------------------------------------------------------------
    // Factory methods
    // ----------------------------------------------------------------

    /**
     * Returns the node property types of this descriptor, which is the node name only.
     */
    @Override
    public int getNodePropertyTypes () {
        return NodeProperty.TYPE_NAME;
    }

    /**
     * Returns the empty (default value) format.
     */
    @Override
    public Format getEmptyFormat() {
        return new NodeFormat(this);
    }

    /**
     * Returns the undefined (null) state format.
     */
    @Override
    public Format getUndefinedFormat() {
        return new NodeFormat(this, null);
    }

    /**
     * Returns the format of the given node, based on its local name. Returns the empty format if the node name is not
     * accepted by this descriptor.
     */
    @Override
    public Format getFormat(Node node) {
        String nn = DOMToolkit.getLocalName(node);
        // A node without a local name yields the empty format.
        if (nn != null) {
            // Any node name is accepted
            if (nodeNames == null)
                return new NodeFormat(this, nn);
            else {
                // Check if nn is an accepted node format
                int l = nodeNames.length;
                for (int i = 0; i < l; i++) {
                    if (StringToolkit.stringEquals(nn, nodeNames[i], ignoreCase))
                        return new NodeFormat(this, nn);
                }
            }
        }
        // Fallback on returning an empty format
        return getEmptyFormat();
    }

    /**
     * Returns the format for the given node name.
     *
     * @see #getNodeFormat(String)
     */
    @Override
    public Format getFormat(String inValue) {
        return getNodeFormat(inValue);
    }

    /**
     * Check whether the given node represents this format type.
     */
    @Override
    public boolean isSameFormat(Node node) {
        // Only element nodes can match, even when any name is accepted.
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return false;
        // Any node name is accepted
        if (nodeNames == null)
            return true;
        else {
            String nn = DOMToolkit.getLocalName(node);
            if (nn != null) {
                int l = nodeNames.length;
                for (int i = 0; i < l; i++) {
                    if (StringToolkit.stringEquals(nn, nodeNames[i], ignoreCase))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void removeFormat(Node node) {
        // Nothing to remove
    }

    // ----------------------------------------------------------------
    // Object interface
    // ----------------------------------------------------------------

    @Override
    public boolean equals(Object from) {
        if (from == this)
            return true;
        if (from instanceof NodeFormatDescriptor) {
            NodeFormatDescriptor f = (NodeFormatDescriptor) from;
            // Check all attributes
            boolean eq = true;
            // Names are compared ignoring case, so {"P"} equals {"p"}; hashCode lowercases to stay
            // consistent with this.
            eq = eq && StringToolkit.arrayEquals(nodeNames, f.nodeNames, ignoreCase);
            return eq;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Zero marks "not yet computed", so the loop runs again only if a result was never stored.
        if (cachedHash == 0) {
            int h = 0;
            if (nodeNames != null) {
                for (int i = 0; i < nodeNames.length; i++) {
                    // Lowercasing keeps equal descriptors with differently cased names at the same
                    // hash.
                    h = 31 * h + nodeNames[i].toLowerCase().hashCode();
                }
            }
            // Inverting maps an empty or null list (h = 0) to -1, so the result is not zero.
            h = ~h;
            // A computed zero becomes 1 so the cache test above still sees a stored value.
            if (h == 0)
                h = 1;
            cachedHash = h;
        }
        return cachedHash;
    }

    /**
     * Returns the format descriptor as a string.
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(SystemToolkit.getSimpleClassName(getClass()));
        b.append("[");
        // -- Add name
        b.append("nodeNameList=");
        if (nodeNames != null) {
            int l = nodeNames.length;
            if (l > 0) {
                b.append(nodeNames[0]);
                for (int i = 1; i < l; i++) {
                    b.append(",");
                    b.append(nodeNames[i]);
                }
            }
        } else
            b.append("null");

        b.append("]");
        return b.toString();
    }

} // End of NodeFormatDescriptor
