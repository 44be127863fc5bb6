/*
 * Matches DOM nodes by local name, optionally ignoring case, and by namespace URI; a null name or
 * a null URI places no limit on that part. The preferred prefix takes no part in matching but is
 * included in equals, hashCode and toString. addFormat and removeFormat leave nodes unchanged, so
 * this property only tests nodes. The hash is computed once and then cached.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public final class NameProperty extends NodeProperty {

    /** Null means "match all" */
    private final String namespaceURI;
    private final String preferredNamespacePrefix;
    private final String name;
    private final boolean ignoreCase;
    /** Hash code cache */
    private int hashCache;

    /** Creates a <code>NameProperty</code> instance that only matches all
     * nodes of the specified name. */
    public NameProperty(String name) {
        this(name, true);
    }

    /** Creates a <code>NameProperty</code> instance that only matches all
     * nodes of the specified name. */
    public NameProperty(String name, boolean ignoreCase) {
        this(name, null, null, ignoreCase);
    }

    /** Creates a <code>NameProperty</code> instance that only matches all
     * nodes of the specified name and namespace. The name comparison ignores
     * case. */
    public NameProperty(String name,
                            String namespaceURI,
                            String preferredNamespacePrefix) {
        this(name, namespaceURI, preferredNamespacePrefix, true);
    }

    public NameProperty(String name,
                            String namespaceURI,
                            String preferredNamespacePrefix,
                            boolean ignoreCase) {
        super(TYPE_NAME);
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.preferredNamespacePrefix = preferredNamespacePrefix;
        this.ignoreCase = ignoreCase;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getPreferredNamespacePrefix() {
        return preferredNamespacePrefix;
    }

    public String getName() {
        return name;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isFormatted(Node node) {
        // A null node never matches. Otherwise the name test and the namespace test must both
        // pass, each being skipped when its field is null.
        return node != null
                    && (name == null ||
                                StringToolkit.stringEquals(DOMToolkit.getLocalName(node), name, ignoreCase))
                    && (namespaceURI == null ||
                                SystemToolkit.objectEquals(node.getNamespaceURI(), namespaceURI));
    }

    public void addFormat(Node node) {
        // Do nothing
    }

    public void removeFormat(Node node) {
        // Do nothing
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof NameProperty) {
            NameProperty property = (NameProperty)o;
            // The ignoreCase flags must agree first, so comparing the names with this side's flag
            // gives the same result from either side.
            return property.ignoreCase == ignoreCase
                    && StringToolkit.objectEquals(name, property.name, ignoreCase)
                    && SystemToolkit.objectEquals(namespaceURI, property.namespaceURI)
                    && SystemToolkit.objectEquals(preferredNamespacePrefix, property.preferredNamespacePrefix);
        }
        return false;
    }

    public int hashCode() {
        if (hashCache == 0) {
            int hash = 0;
            if (name != null) {
                if (ignoreCase) {
                    // Lowercasing keeps the hash consistent with case-insensitive equals, and XOR
                    // with 1 separates it from a case-sensitive property with the same lowercase
                    // name, for example "div" in the two modes.
                    hash = name.toLowerCase().hashCode();
                    hash ^= 1;
                } else {
                    hash = name.hashCode();
                }
            }
            if (namespaceURI != null) {
                // Namespace and prefix are folded in with the multiplier 2011 in a fixed order, so
                // swapping their values changes the hash.
                hash = hash * 2011 + namespaceURI.hashCode();
            }
            if (preferredNamespacePrefix != null) {
                hash = hash * 2011 + preferredNamespacePrefix.hashCode();
            }
            // A computed hash of 0 is stored as 1, because 0 in the cache means not yet computed.
            if (hash == 0) {
                hash = 1;
            }
            hashCache = hash;
        }
        return hashCache;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[nodeName=\"");
        buffer.append(name);
        buffer.append("\",ignoreCase=\"");
        buffer.append(ignoreCase);
        buffer.append("\"");
        if (preferredNamespacePrefix != null) {
            buffer.append(",prefix=\"");
            buffer.append(preferredNamespacePrefix);
            buffer.append("\"");
        }
        if (namespaceURI != null) {
            buffer.append(",uri=\"");
            buffer.append(namespaceURI);
            buffer.append("\"");
        }
        buffer.append("]");
        return buffer.toString();
    }

}
