/*
 * Splits a table in two at a position inside or beside one of its rows, built from smaller edit
 * operations. performEditOperation finds the split point and the row through findSplitBoundary and
 * checks the table against NO_INSERTION restrictions. It then runs a TableRowSpanSplit on that
 * row, splits the row group with a NodeSplit when the point lies in one, and splits the table
 * element with the same NodeSplit. After a successful table split the two tables and the boundary
 * are kept for the getters, and the first table's foot and head groups can be deep-cloned into the
 * second. canBePerformed repeats the checks without editing anything.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Node;

/**
 * TableSplit is a special node split.
 * If the position is within a table row then this class splits the table
 * into two tables at that position.
 * If cloneHeaderAndFooter is <code>true</code> the header and footer groups of
 * the first table are copied into the second table.
 */
public class TableSplit extends AbstractSplit {

    //****************************************************************************
    // Instance Variables
    //****************************************************************************

    private boolean cloneHeaderAndFooter;
    /**
     * Results of the last run. resetState clears them at the start of each performEditOperation,
     * so they stay null, and performed stays false, whenever a check fails or the table split is
     * not carried out.
     */
    private Node firstTable;
    private Node secondTable;
    private boolean performed;
    private BoundaryPoint splitBoundary;

    // Others
    private XMLEditorKit editorKit;
    /**
     * Filled from getEditorKit and getTableToolkit on entry to performEditOperation or
     * canBePerformed, and nulled again in their finally blocks. The ensure methods pass editorKit
     * to the sub-operations they create, so they are only meaningful while one of those calls
     * runs.
     */
    private TableToolkit tableToolkit;
    /**
     * Created lazily on first need and reused across runs. Each is set to ignore read-only
     * restrictions, which leaves the table test in performEditOperation as the only restriction
     * check.
     */
    private NodeSplit nodeSplit;
    private TableRowSpanSplit rowSpanSplit;
    private ChildInsertion childInsertion;
    /**
     * Row found by the last findSplitBoundary call. It stays null unless the block lookup yields a
     * table row, and a null row stops both entry points.
     */
    private Node row;

    //****************************************************************************
    // Constructors
    //****************************************************************************

    public TableSplit() {
        this(null);
    }

    public TableSplit(XMLEditorKit editorKit) {
        super(editorKit, "Table Split");
        // Header and footer copying is on unless switched off through the setter.
        cloneHeaderAndFooter = true;
    }

    //****************************************************************************
    // Methods
    //****************************************************************************

    public void setCloneHeaderAndFooter(boolean cloneHeaderAndFooter) {
        this.cloneHeaderAndFooter = cloneHeaderAndFooter;
    }

    public boolean getCloneHeaderAndFooter() {
        return this.cloneHeaderAndFooter;
    }

    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        // Passes the kit on to any sub-operations already created, so reused instances work on the
        // same kit as this operation.
        super.setEditorKit(editorKit);
        if (nodeSplit != null) {
            nodeSplit.setEditorKit(editorKit);
        }
        if (rowSpanSplit != null) {
            rowSpanSplit.setEditorKit(editorKit);
        }
        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
    }

    public Node getFirstTable() {
        return firstTable;
    }

    public Node getSecondTable() {
        return secondTable;
    }

    @Override
    public BoundaryPoint getSplitBoundary() {
        // Hands out a new BoundaryPoint built from the stored one rather than the field itself;
        // null until a table split has succeeded.
        if (splitBoundary != null) {
            return new BoundaryPoint(splitBoundary);
        } else {
            return null;
        }
    }

    public boolean hasBeenPerformed() {
        return performed;
    }

    @Override
    public void performEditOperation() {
        // Clearing results first means a run that stops early leaves no tables or boundary from an
        // earlier run.
        resetState();

        try {
            this.editorKit = getEditorKit();
            this.tableToolkit = getTableToolkit();

            boolean insertAfter = isInsertAfter();
            // Also sets the row field; the null checks below cover both a missing boundary and a
            // position outside any row.
            BoundaryPoint position = findSplitBoundary(getPosition(), insertAfter);
            if (position == null) {
                return;
            }

            if (row == null) {
                return;
            }

            Node table = tableToolkit.getTableForRow(this.row);
            if (table == null) {
                return;
            }

            // Unless read-only handling is switched off, a table restricted against insertion is
            // left untouched.
            if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(table, false, RestrictionSet.NO_INSERTION)) {
                return;
            }

            // TableRowSpanSplit runs on the found row in virtual mode before any node is split,
            // using the same boundary container list as the rest of the edit.
            ensureRowSpanSplit();
            rowSpanSplit.setRow(row);
            rowSpanSplit.setBoundaryContainerList(getBoundaryContainerList());
            rowSpanSplit.setVirtualMode(true);
            rowSpanSplit.performEditOperation();

            Node container = position.getContainer();
            // When the point lies inside a row group, that group is split first. The boundary from
            // that split then replaces the position, so the next test can find the table as its
            // container.
            if (tableToolkit.isTableRowGroup(container)) {
                ensureNodeSplit();
                nodeSplit.setPosition(position);
                nodeSplit.setInsertAfter(insertAfter);
                nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
                nodeSplit.performEditOperation();

                // Null if the group split produced no boundary, which ends the run below.
                position = nodeSplit.getSplitBoundary();
            }

            if (position == null) {
                return;
            }

            container = position.getContainer();
            // Only a boundary directly inside a table element leads to the table split; otherwise
            // performed stays false.
            if (tableToolkit.isTable(container)) {
                ensureNodeSplit();
                nodeSplit.setPosition(position);
                nodeSplit.setInsertAfter(insertAfter);
                nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
                nodeSplit.performEditOperation();

                // The NodeSplit may have just split a row group, but its results are read only
                // after this second run, so they describe the table split.
                if (nodeSplit.hasBeenPerformed()) {
                    firstTable = nodeSplit.getFirstNode();
                    secondTable = nodeSplit.getSecondNode();
                    splitBoundary = nodeSplit.getSplitBoundary();

                    // Cloning comes after the results are stored because cloneTableGroups reads
                    // firstTable and secondTable.
                    if (cloneHeaderAndFooter) {
                        cloneTableGroups();
                    }

                    performed = true;
                }
            }
        } finally {
            // Runs on the early returns too, so the kit fields never outlive the call.
            releaseToolkits();
        }
    }

    /**
     * Mirrors the checks at the start of performEditOperation without running any sub-operation,
     * though it still updates the row field.
     */
    public boolean canBePerformed() {
        try {
            this.editorKit = getEditorKit();
            this.tableToolkit = getTableToolkit();

            boolean insertAfter = isInsertAfter();
            BoundaryPoint position = findSplitBoundary(getPosition(), insertAfter);
            if (position == null) {
                return false;
            }

            if (row == null) {
                return false;
            }

            Node table = tableToolkit.getTableForRow(this.row);
            if (table == null) {
                return false;
            }

            if (!getIgnoreReadOnly() && editorKit.isRestrictedNode(table, false, RestrictionSet.NO_INSERTION)) {
                return false;
            }

            return true;
        } finally {
            releaseToolkits();
        }
    }

    /**
     * Two block-level lookups that differ in their second argument are made. When the second
     * yields a table row, row is taken from the first. If the two containers differ, the position
     * is returned unchanged. If they are equal and normalization is on, a boundary point of the
     * container itself is returned: built with true when it has a previous block sibling, with
     * false when it has only a next one. With neither sibling, or without normalization, the
     * result is null.
     */
    private BoundaryPoint findSplitBoundary(BoundaryPoint position, boolean insertAfter) {
        // Cleared first, so a row from an earlier call never survives a failed lookup.
        row = null;
        BoundaryContainer container = editorKit.getBlockLevelIterator().getElement(position, false, false);
        if (container == null) {
            return null;
        }

        BoundaryContainer tParent = editorKit.getBlockLevelIterator().getElement(position, true, false);
        if (tParent == null) {
            return null;
        }

        if (tableToolkit.isTableRow(tParent)) {
            row = RangeToolkit.getSingleNodeFragmentNode(container);
        }

        if (!tParent.equals(container)) {
            return position;
        }

        if (!isNormalizePosition()) {
            return null;
        }

        if (editorKit.getBlockLevelIterator().getPreviousSibling(container) != null) {
            return editorKit.getBoundaryPoint(container, true, false);
        } else if (editorKit.getBlockLevelIterator().getNextSibling(container) != null) {
            return editorKit.getBoundaryPoint(container, false, false);
        }

        return null;
    }

    /**
     * Inserts deep clones of the first table's first foot group and then its first head group,
     * each at offset 0 of the second table and each passed through applyCloneRules. Because both
     * go to offset 0 and the footer goes first, the header ends up before the footer at the start
     * of the second table.
     */
    private void cloneTableGroups() {
        if (firstTable == null || secondTable == null) {
            return;
        }

        Node footer = tableToolkit.getFirstTableGroup(firstTable, TableToolkit.TABLE_GROUP_FOOT);
        if (footer != null) {
            ensureChildInsertion();
            childInsertion.setBoundaryContainerList(getBoundaryContainerList());
            childInsertion.setPosition(secondTable, 0);

            Node clonedFooter = footer.cloneNode(true);
            editorKit.applyCloneRules(clonedFooter);

            childInsertion.setNode(clonedFooter);
            childInsertion.performEditOperation();
        }

        Node header = tableToolkit.getFirstTableGroup(firstTable, TableToolkit.TABLE_GROUP_HEAD);
        if (header != null) {
            ensureChildInsertion();
            childInsertion.setBoundaryContainerList(getBoundaryContainerList());
            childInsertion.setPosition(secondTable, 0);

            Node clonedHeader = header.cloneNode(true);
            editorKit.applyCloneRules(clonedHeader);

            childInsertion.setNode(clonedHeader);
            childInsertion.performEditOperation();
        }
    }

    private void resetState() {
        firstTable = null;
        secondTable = null;
        performed = false;
        splitBoundary = null;
    }

    private void releaseToolkits() {
        editorKit = null;
        tableToolkit = null;
    }

    /**
     * Uses the current editorKit field, so this and the other ensure methods must be called while
     * performEditOperation holds the kit.
     */
    private void ensureNodeSplit() {
        if (nodeSplit == null) {
            nodeSplit = new NodeSplit(editorKit);
            nodeSplit.setIgnoreReadOnly(true);
        }
    }

    private void ensureRowSpanSplit() {
        if (rowSpanSplit == null) {
            rowSpanSplit = new TableRowSpanSplit(editorKit);
            rowSpanSplit.setIgnoreReadOnly(true);
        }
    }

    private void ensureChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(editorKit);
            childInsertion.setIgnoreReadOnly(true);
        }
    }

}
