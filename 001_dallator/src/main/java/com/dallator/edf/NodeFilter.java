/*
 * Immutable flags choosing which kinds of nodes to include when building a node or child list; all
 * fields are public and final, so shared instances can be used freely.
 */
package com.dallator.edf;

/**
 * Immutable set of different node type/child building options.
 *
 */
public class NodeFilter {
    /**
     * Includes every kind of node except the root.
     */
    public static final NodeFilter DEFAULT = new NodeFilter();
    /**
     * WITHOUT_ROOT and WITH_ROOT differ only in includeRoot; both keep text, elements and blocks
     * but leave out inline nodes and comments.
     */
    public static final NodeFilter WITHOUT_ROOT = new NodeFilter(false, true, true, true, false, false);
    public static final NodeFilter WITH_ROOT = new NodeFilter(true, true, true, true, false, false);

    public final boolean includeRoot;
    public final boolean includeText;
    public final boolean includeElements;
    public final boolean includeBlocks;
    public final boolean includeInline;
    public final boolean includeComments;

    public NodeFilter() {
        this.includeRoot = false;
        this.includeText = true;
        this.includeElements = true;
        this.includeBlocks = true;
        this.includeInline = true;
        this.includeComments = true;
    }

    /**
     * Creates a new Filter with the given root node type settings.
     */
    public NodeFilter(boolean includeRoot, boolean includeText, boolean includeElements,
                      boolean includeBlocks, boolean includeInline, boolean includeComments) {
        this.includeRoot = includeRoot;
        this.includeText = includeText;
        this.includeElements = includeElements;
        this.includeBlocks = includeBlocks;
        this.includeInline = includeInline;
        this.includeComments = includeComments;
    }
}
