/*
 * Joins two tables side by side by making their row structures match and then moving cells across.
 * mergeRowGroups pads the TABLE_GROUP_HEAD, TABLE_GROUP_ROW and TABLE_GROUP_FOOT groups one kind
 * at a time. balanceRows then pads the tables' own maximum offsets, and moveRowCells appends each
 * source row's cells to the matching target row and deletes the source table. Every sub-operation
 * shares this operation's boundary container list, and the tables must be set through the setters
 * before the run.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Joins two tables side by side to one.
 * <p>
 * The row groups and rows of both tables are first padded with cloned rows
 * so that their numbers match. Then the cells of each row of one table are
 * moved into the matching row of the other table and the emptied table is
 * deleted.
 */
class TableVerticalMerge extends EditOperation {

    //****************************************************************************
    // Constructors
    //****************************************************************************

    public TableVerticalMerge(XMLEditorKit kit) {
        super(kit, "Table Vertical Merge");
    }

    //****************************************************************************
    // Instance Members
    //****************************************************************************

    private Node firstTable = null;
    private Node secondTable = null;
    private boolean preserveFirstTable = true;

    //****************************************************************************
    // Methods
    //****************************************************************************

    @Override
    public void performEditOperation() {
        TableToolkit toolkit = getTableToolkit();

        // Both setters must have supplied table nodes; otherwise the run does nothing.
        if (!toolkit.isTable(firstTable) || !toolkit.isTable(secondTable)) {
            return;
        }

        // balance the rows of each row group
        mergeRowGroups(toolkit, firstTable, secondTable, TableToolkit.TABLE_GROUP_HEAD);

        mergeRowGroups(toolkit, firstTable, secondTable, TableToolkit.TABLE_GROUP_ROW);

        mergeRowGroups(toolkit, firstTable, secondTable, TableToolkit.TABLE_GROUP_FOOT);

        // balance the rows of both tables
        balanceRows(toolkit, firstTable, secondTable);

        // move cells into the preserved table
        if (preserveFirstTable) {
            // With preserveFirstTable true, which is the default, cells flow into the first table
            // and the second is deleted; otherwise the reverse happens.
            moveRowCells(toolkit, firstTable, secondTable);
        } else {
            moveRowCells(toolkit, secondTable, firstTable);
        }
    }

    /**
     * Compares the first group of the given kind in each table. If only one table has it,
     * appendGroupCopy builds a matching group in the other. If both have it with different maximum
     * offsets, rows cloned from the smaller group's last row are inserted after that row. For
     * offsets 5 and 3, the child at offset 2 of the second group is the anchor, and 2 is handed to
     * cloneRow. Equal offsets, or no group in either table, change nothing.
     */
    private void mergeRowGroups(TableToolkit toolkit, Node firstTable, Node secondTable, short groupName) {
        Node footer = toolkit.getFirstTableGroup(firstTable, groupName);
        Node secondFooter = toolkit.getFirstTableGroup(secondTable, groupName);

        if (footer == null && secondFooter == null) {
            return;
        }

        if (footer != null && secondFooter != null) {
            int footerMaxOffset = BoundaryPoint.getMaxOffset(footer);
            int secondFooterMaxOffset = BoundaryPoint.getMaxOffset(secondFooter);
            if (footerMaxOffset == secondFooterMaxOffset) {
                return;
            }

            Node body;
            int index;
            if (footerMaxOffset > secondFooterMaxOffset) {
                // The last row of the smaller group is looked up on the group.
                body = DOMToolkit.getChild(secondFooter, secondFooterMaxOffset - 1);
                index = footerMaxOffset - secondFooterMaxOffset;
            } else {
                body = DOMToolkit.getChild(footer, footerMaxOffset - 1);
                index = secondFooterMaxOffset - footerMaxOffset;
            }

            TableRowInsertion rowInsertion = new TableRowInsertion(getEditorKit());
            rowInsertion.setBoundaryContainerList(getBoundaryContainerList());

            rowInsertion.setPosition(body, true);
            rowInsertion.setNode(getTableToolkit().cloneRow(body, index));
            rowInsertion.setSplitRowSpanningCells(false);
            rowInsertion.performEditOperation();
        } else {
            // not present groups has to be adopted

            if (footer != null) {
                // secondTable has not the group
                appendGroupCopy(toolkit, footer, firstTable, secondTable);
            } else {
                // firstTable has not the group
                appendGroupCopy(toolkit, secondFooter, secondTable, firstTable);
            }
        }
    }

    /**
     * Compares the maximum offsets of the two table elements. If they differ, rows cloned from an
     * anchor row of the smaller one are inserted right after that anchor, with the difference
     * handed to cloneRow. For offsets 6 and 4, the anchor comes from the second table and 2 is
     * passed. findLastRowBeforeGroup picks the anchor.
     */
    private void balanceRows(TableToolkit toolkit, Node firstTable, Node secondTable) {
        int endOffset = BoundaryPoint.getMaxOffset(firstTable);
        int secondEndOffset = BoundaryPoint.getMaxOffset(secondTable);
        if (endOffset == secondEndOffset) {
            return;
        }

        // we need a row insertion

        TableRowInsertion rowInsertion = new TableRowInsertion(getEditorKit());
        rowInsertion.setSplitRowSpanningCells(false);
        rowInsertion.setBoundaryContainerList(getBoundaryContainerList());

        if (endOffset > secondEndOffset) {
            // add rows to second table
            Node lastBodyRow = findLastRowBeforeGroup(toolkit, secondTable);
            rowInsertion.setPosition(lastBodyRow, true);
            rowInsertion.setNode(getTableToolkit().cloneRow(lastBodyRow, endOffset - secondEndOffset));
        } else {
            // add rows to first table
            Node lastBodyRow = findLastRowBeforeGroup(toolkit, firstTable);
            rowInsertion.setPosition(lastBodyRow, true);
            rowInsertion.setNode(getTableToolkit().cloneRow(lastBodyRow, secondEndOffset - endOffset));
        }

        rowInsertion.performEditOperation();
    }

    /**
     * Pairs the rows of target and source from their first rows on. Each source row's cells are
     * placed after the target row's last cell, or at offset 0 when the target row has none.
     * Pairing stops as soon as either table runs out of rows.
     */
    private void moveRowCells(TableToolkit toolkit, Node target, Node source) {
        Node row = toolkit.getFirstRow(target);
        Node secondRow = toolkit.getFirstRow(source);

        ChildInsertion insertion = new ChildInsertion(getEditorKit());
        insertion.setBoundaryContainerList(getBoundaryContainerList());

        while (row != null && secondRow != null) {
            Node secondCell = toolkit.getFirstCell(secondRow);
            Node cell = toolkit.getLastCell(row);
            while (secondCell != null) {
                if (cell != null) {
                    insertion.setPosition(cell, true);
                } else {
                    insertion.setPosition(row, 0);
                }
                insertion.setNode(secondCell);

                // The next source cell is read before the move, because after insertion the cell's
                // next sibling lies in the target row. The moved cell becomes the new anchor, so
                // the cells keep their order.
                cell = secondCell;
                secondCell = toolkit.getNextCell(secondCell);

                insertion.performEditOperation();
            }

            // next row
            row = toolkit.getNextRow(row);
            secondRow = toolkit.getNextRow(secondRow);
        }

        // delete source table
        ChildDeletion deletion = new ChildDeletion(getEditorKit());
        deletion.setBoundaryContainerList(getBoundaryContainerList());
        deletion.setNode(source);
        deletion.performEditOperation();
    }

    /**
     * Returns the row before the first child of the group looked up with kind 3, or the table's
     * last row when the table has no such group.
     */
    private Node findLastRowBeforeGroup(TableToolkit toolkit, Node table) {
        // if the group is not present take the last row of the table

        Node lastRow;

        final Node body = toolkit.getFirstTableGroup(table, (short) 3);
        if (body == null) {
            lastRow = toolkit.getLastRow(table);
        } else {
            lastRow = toolkit.getPreviousRow(body.getFirstChild());
        }

        return lastRow;
    }

    /**
     * Inserts a shallow copy of group into table at the offset group has in its own table, then
     * fills it with rows cloned from table's own first row, so the new rows follow the receiving
     * table's cells. One clone is first inserted before that first row and then moved into the
     * empty copy. Clones are then added after it for group's maximum offset minus one; for an
     * offset of 4 that is one row plus 3 more.
     */
    private void appendGroupCopy(TableToolkit toolkit, Node group, Node body, Node table) {
        // append group copy

        Node groupCopy = group.cloneNode(false);
        getEditorKit().applyCloneRules(groupCopy);

        ChildInsertion insertion = new ChildInsertion(getEditorKit());
        insertion.setBoundaryContainerList(getBoundaryContainerList());
        insertion.setNode(groupCopy);
        insertion.setPosition(table, DOMToolkit.indexOf(group));
        insertion.performEditOperation();

        // insert one row before the first row

        Node firstRow = toolkit.getFirstRow(table);

        TableRowInsertion rowInsertion = new TableRowInsertion(getEditorKit());
        rowInsertion.setBoundaryContainerList(getBoundaryContainerList());
        rowInsertion.setSplitRowSpanningCells(false);
        rowInsertion.setPosition(firstRow, false);
        Node newRow = toolkit.cloneRow(firstRow, 1);
        rowInsertion.setNode(newRow);
        rowInsertion.performEditOperation();

        // move new row into group copy

        insertion.setBoundaryContainerList(getBoundaryContainerList());
        insertion.setNode(newRow);
        insertion.setPosition(groupCopy, 0);
        insertion.performEditOperation();

        // fill group copy with rows

        int missingRows = BoundaryPoint.getMaxOffset(group) - 1;

        rowInsertion.setBoundaryContainerList(getBoundaryContainerList());
        rowInsertion.setPosition(newRow, true);
        rowInsertion.setNode(toolkit.cloneRow(newRow, missingRows));
        rowInsertion.performEditOperation();
    }

    /**
     * The setters only store the nodes; checking waits until performEditOperation.
     */
    public void setFirstTable(Node firstTable) {
        this.firstTable = firstTable;
    }

    public void setSecondTable(Node secondTable) {
        this.secondTable = secondTable;
    }

    public void setPreserveFirstTable(boolean preserveFirstTable) {
        this.preserveFirstTable = preserveFirstTable;
    }

}
