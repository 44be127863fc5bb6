/*
 * Describes which element names a NameFormat may take: either a fixed list or, when the list is
 * null, any name. Names are always compared without regard to case, because ignoreCase is a
 * constant true. The descriptor creates name formats, tests DOM elements against its list by local
 * name, and defines equality and hashing that ignore case as well. Lookups by node give an empty
 * format, never null, when nothing matches.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class NameFormatDescriptor extends FormatDescriptor {

    final String[] nodeNameList;
    final boolean ignoreCase = true;

    private int hashCache;

    public NameFormatDescriptor(String[] nodeNameList) {
        if (nodeNameList != null) {
            // The list is cloned so later changes to the caller's array leave this descriptor
            // unchanged, but getNodeNameList hands out the internal array itself.
            this.nodeNameList = nodeNameList.clone();
        } else {
            this.nodeNameList = null;
        }
    }


    public NameFormatDescriptor(String nodeNameString) {
        // The string is split on spaces into the name list, so "b strong" allows those two names.
        this(StringToolkit.tokenize(nodeNameString, StringToolkit.STRING_SPACE));
    }

    public String[] getNodeNameList() {
        return nodeNameList;
    }

    public int getNodeNameCount() {
        return ((nodeNameList != null) ? nodeNameList.length : 0);
    }

    public String getNodeName(int index) {
        // With a non-null list the index must lie within it, and a null list gives null for any
        // index.
        return (nodeNameList != null) ? nodeNameList[index] : null;
    }

    public String getFirstNodeName() {
        return (nodeNameList != null) ? nodeNameList[0] : null;
    }

    public String getLastNodeName() {
        return (nodeNameList != null) ? nodeNameList[nodeNameList.length - 1] : null;
    }

    public int getNodeNameIndex(String nodeName) {
        if (nodeNameList != null && nodeName != null) {
            for (int i = 0, length = nodeNameList.length; i < length; i++) {
                if (nodeName.equalsIgnoreCase(nodeNameList[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public NameFormat getNameFormat(String nodeName) {
        if (nodeName == null) {
            return (NameFormat)getUndefinedFormat();
        } else {
            if (nodeNameList != null) {
                for (int i = 0, length = nodeNameList.length; i < length; i++) {
                    if (StringToolkit.stringEquals(nodeName, nodeNameList[i], ignoreCase)) {
                        return new NameFormat(this, nodeName);
                    }
                }
                // A name outside the list gives an empty format, not undefined.
                return (NameFormat)getEmptyFormat();
            } else {
                return new NameFormat(this, nodeName);
            }
        }
    }

    public NameFormat getNameFormat(int index) {
        return new NameFormat(this, nodeNameList[index]);
    }

    public NameFormat getFirstNameFormat() {
        // With a null list this passes a null name, which gives an undefined format.
        return new NameFormat(this, getFirstNodeName());
    }

    public NameFormat getLastNameFormat() {
        return new NameFormat(this, getLastNodeName());
    }

    public int getNodePropertyTypes() {
        return 1;
    }

    public Format getEmptyFormat() {
        return new NameFormat(this);
    }

    public Format getUndefinedFormat() {
        return new NameFormat(this, null);
    }

    public Format getFormat(Node node) {
        String nodeName = DOMToolkit.getLocalName(node);
        if (nodeName != null) {
            if (nodeNameList == null) {
                return new NameFormat(this, nodeName);
            } else {
                for (int i = 0, length = nodeNameList.length; i < length; i++) {
                    if (StringToolkit.stringEquals(nodeName, nodeNameList[i], ignoreCase)) {
                        return new NameFormat(this, nodeName);
                    }
                }
            }
        }
        // A node without a local name, or with a name outside the list, gives an empty format.
        return this.getEmptyFormat();
    }

    public Format getFormat(String text) {
        return getNameFormat(text);
    }

    public boolean isSameFormat(Node node) {
        // Only element nodes can match, so text and other node types give false even when the list
        // is null.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            if (nodeNameList == null) {
                return true;
            } else {
                String nodeName = DOMToolkit.getLocalName(node);
                if (nodeName != null) {
                    for (int i = 0, length = nodeNameList.length; i < length; i++) {
                        if (StringToolkit.stringEquals(nodeName, nodeNameList[i], ignoreCase)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void removeFormat(Node node) {
        // Do nothing
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof NameFormatDescriptor) {
            NameFormatDescriptor descriptor = (NameFormatDescriptor)o;
            // The arrays are compared entry by entry ignoring case, so {"B"} equals {"b"}.
            return ignoreCase == descriptor.ignoreCase
                    && StringToolkit.arrayEquals(nodeNameList, descriptor.nodeNameList, ignoreCase);
        }
        return false;
    }

    public int hashCode() {
        if (hashCache == 0) {
            int hash = 0;
            if (nodeNameList != null) {
                for (int i = 0; i < nodeNameList.length; i++) {
                    // Lowercasing before hashing gives names that differ only in case the same
                    // hash, which equals needs since it ignores case.
                    hash = hash * 31 + nodeNameList[i].toLowerCase().hashCode();
                }
            }
            // Inverting makes a null or empty list hash to -1 instead of 0. A result of 0 is
            // stored as 1, because 0 marks the cache as unset.
            if ((hash = ~hash) == 0) {
                hash = 1;
            }
            hashCache = hash;
        }
        return hashCache;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        buffer.append("nodeNameList=");
        if (nodeNameList != null) {
            int length = nodeNameList.length;
            if (length > 0) {
                buffer.append(nodeNameList[0]);
                for (int i = 1; i < length; i++) {
                    buffer.append(",");
                    buffer.append(nodeNameList[i]);
                }
            }
        } else {
            buffer.append("null");
        }
        buffer.append("]");
        return buffer.toString();
    }

}
