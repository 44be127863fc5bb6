/*
 * Walks a table's element tree depth-first and reports tables, groups, rows and cells to abstract
 * handlers. traverse calls handleTable for the root and then recurses from it. A cell ends the
 * descent, so content inside a cell, nested tables included, is not visited. Non-element nodes are
 * skipped, and a subclass can stop the walk by overriding abortTraverse, which is checked on entry
 * to every node.
 */
package com.dallator.edf.tables;

import org.w3c.dom.Node;

/**
 * Helper class for table traversion.
 */
abstract class TableTraversion {

    //****************************************************************************
    // Constructors
    //****************************************************************************

    public TableTraversion(TableToolkit toolkit) {
        this.toolkit = toolkit;
    }

    //****************************************************************************
    // Instance Members
    //****************************************************************************

    private TableToolkit toolkit;

    //****************************************************************************
    // Methods
    //****************************************************************************

    public void traverse(Node table) {
        // Nothing happens without a toolkit, for a null node, or when the node has no table name.
        if (toolkit != null && table != null) {
            if (toolkit.hasTableName(table)) {
                handleTable(table);
                traverseChildren(table);
            }
        }
    }

    private void traverseChildren(Node node) {
        if (abortTraverse() || node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        // A row or group is handled before its children, so handlers see parents before their
        // contents.
        if (toolkit.hasTableCellName(node)) {
            handleCell(node);
            return;
        } else if (toolkit.hasTableRowName(node)) {
            handleRow(node);
        } else if (toolkit.hasTableGroupName(node)) {
            handleGroup(node);
        }

        Node child = node.getFirstChild();
        while (child != null) {
            traverseChildren(child);
            child = child.getNextSibling();
        }
    }

    protected TableToolkit getToolkit() {
        return toolkit;
    }

    protected abstract void handleCell(Node cell);

    protected abstract void handleRow(Node row);

    protected abstract void handleGroup(Node group);

    protected abstract void handleTable(Node table);

    /**
     * The default never stops the walk. Once an override returns true, each remaining node returns
     * at once, including siblings at higher levels.
     */
    protected boolean abortTraverse() {
        return false;
    }

}
