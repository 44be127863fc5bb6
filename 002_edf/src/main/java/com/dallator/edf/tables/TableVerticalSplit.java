/*
 * Cuts a table at a column into two tables placed one after the other. performEditOperation builds
 * a TableMatrix and splits cells that straddle the column. It then inserts a cell-less copy of the
 * table after it and optionally puts an empty default paragraph between them. Finally it moves,
 * row by row, the cells at and after the column into the copy. The table and column come from
 * setColumn, or from the first cell found through setBlock or setBlocks, and must be set before
 * the run.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Splits a table at a column position.
 * <p>
 * A copy of the table structure (groups and rows without cells) is inserted
 * after the source table, and the cells from the split column on are moved
 * into it. Cells spanning the split column are split in two and their
 * colSpan attributes are adjusted.
 * <p>
 * If insertParagraphBetween is set <code>true</code> then a new empty paragraph
 * will be inserted between the source table and the new created table.
 * <p>
 * After performing this edit operation the position between the two tables
 * is available through {@link #getBetweenPosition()}.
 */
class TableVerticalSplit extends EditOperation {

    //****************************************************************************
    // Constructors
    //****************************************************************************

    public TableVerticalSplit(XMLEditorKit kit) {
        super(kit, "Table Vertical Split");
    }

    //****************************************************************************
    // Instance Members
    //****************************************************************************

    private int column = -1;
    private Node table = null;
    private boolean insertParagraphBetween = true;
    /**
     * Set by each run: before the original table when column is 0, otherwise at the offset where
     * the copy was inserted.
     */
    private BoundaryPoint betweenPosition = null;

    //****************************************************************************
    // Methods
    //****************************************************************************

    @Override
    public void performEditOperation() {
        TableToolkit toolkit = getEditorKit().getTableToolkit();
        TableMatrix matrix = new TableMatrix(toolkit, table);

        // Column 0 needs no split, so only the position before the table is recorded and the
        // document stays unchanged.
        if (column == 0) {
            betweenPosition = new BoundaryPoint(table.getParentNode(), DOMToolkit.indexOf(table));
            return;
        }

        // Uses the matrix built before any change; splitRows builds a fresh one later, so it sees
        // the cells added here.
        splitSpanningCells(toolkit, matrix.getCellMatrix(), column);

        // create clone table
        Node clonedTable = insertClonedTable(toolkit, table);

        // Recorded before the paragraph goes in. The paragraph is then inserted at this offset and
        // pushes the copy one place on, so the position ends up just before the paragraph.
        betweenPosition = new BoundaryPoint(clonedTable.getParentNode(), DOMToolkit.indexOf(clonedTable));
        if (insertParagraphBetween) {
            ChildInsertion insertion = new ChildInsertion(getEditorKit());
            insertion.setBoundaryContainerList(getBoundaryContainerList());
            insertion.setNode(getEditorKit().createEmptyDefaultParagraph(table.getParentNode()));
            insertion.setPosition(betweenPosition);
            insertion.performEditOperation();
        }

        splitRows(toolkit, table, column, clonedTable);
    }

    /**
     * Checks each matrix row and splits a cell that covers both column-1 and column. It does so
     * only in the first row or where the cell above at column-1 differs, so a cell spanning
     * several rows is split once. Edge columns are ignored.
     */
    private void splitSpanningCells(TableToolkit toolkit, Cell[][] table, int column) {
        // find column colSpan to adjust
        if (column <= 0 || column >= table[0].length) {
            return;
        }
        Node smallCol = null;
        Node bigCol = null;
        for (int i = 0; i < table.length; i++) {
            Cell cell = table[i][column - 1];
            if (cell.equals(table[i][column]) && (i == 0 || !cell.equals(table[i - 1][column - 1]))) {
                splitCell(cell.getCellNode(), cell.getColIndex(), column);
            }
        }
    }

    /**
     * Inserts a copy from cloneCell(cell, false) right after the cell and divides the colSpan: the
     * original keeps the part left of the split and the copy gets the rest. A cell at column index
     * 1 with colSpan 3, split at column 2, keeps 1 and the copy gets 2.
     */
    private void splitCell(Node cell, int colPos, int column) {
        TableToolkit toolkit = getTableToolkit();
        Node copy = toolkit.cloneCell(cell, false);
        ChildInsertion insertion = new ChildInsertion(getEditorKit());
        insertion.setBoundaryContainerList(getBoundaryContainerList());
        insertion.setPosition(new BoundaryPoint(cell.getParentNode(), DOMToolkit.indexOf(cell) + 1));
        insertion.setNode(copy);
        insertion.performEditOperation();
        int colSpan = toolkit.getColumnSpan(cell);
        int colSpan1 = column - colPos;
        toolkit.setColumnSpan(cell, colSpan1);
        toolkit.setColumnSpan(copy, colSpan - colSpan1);
    }

    private Node insertClonedTable(TableToolkit toolkit, Node table) {
        Node clonedTable = cloneTableShell(toolkit, table);

        ChildInsertion insertion = new ChildInsertion(getEditorKit());
        insertion.setBoundaryContainerList(getBoundaryContainerList());
        insertion.setNode(clonedTable);
        insertion.setPosition(table.getParentNode(), DOMToolkit.indexOf(table) + 1);
        insertion.performEditOperation();

        return clonedTable;
    }

    /**
     * Copies the table element, its row groups and its rows shallowly, each passed through
     * applyCloneRules, and leaves out other child kinds and all row content. The rows keep the
     * source order, which splitRows relies on when it walks both tables in step.
     */
    private Node cloneTableShell(TableToolkit toolkit, Node table) {
        Node clone = table.cloneNode(false);
        getEditorKit().applyCloneRules(clone);

        // clone child groups and rows
        Node child = table.getFirstChild();
        Node childClone;
        while (child != null) {
            if (toolkit.isTableGroup(child)) {
                childClone = cloneRowsOnly(toolkit, child);
                clone.appendChild(childClone);
            } else if (toolkit.isTableRow(child)) {
                childClone = child.cloneNode(false);
                getEditorKit().applyCloneRules(childClone);
                clone.appendChild(childClone);
            }
            child = child.getNextSibling();
        }

        return clone;
    }

    private Node cloneRowsOnly(TableToolkit toolkit, Node group) {
        Node clone = group.cloneNode(false);
        getEditorKit().applyCloneRules(clone);

        // clone child rows
        Node child = group.getFirstChild();
        Node childClone;
        while (child != null) {
            if (toolkit.isTableRow(child)) {
                childClone = child.cloneNode(false);
                getEditorKit().applyCloneRules(childClone);
                clone.appendChild(childClone);
            }
            child = child.getNextSibling();
        }

        return clone;
    }

    /**
     * Walks the original and the copy from their last rows upward in step, lowering the matrix row
     * index with them. For each row, entries from the end of the matrix row down to splitIndex are
     * inserted at offset 0 of the copied row. Going right to left while inserting at 0 keeps the
     * cells in their order.
     */
    private void splitRows(TableToolkit toolkit, Node table, int splitIndex, Node clonedTable) {
        // element buffer
        Node row = toolkit.getLastRow(table);
        Node clonedRow = toolkit.getLastRow(clonedTable);

        // initialize ChildInsertion
        ChildInsertion insertion = new ChildInsertion(getEditorKit());
        insertion.setBoundaryContainerList(getBoundaryContainerList());

        // row index
        int rowIndex = toolkit.getRowIndex(row);

        TableMatrix matrix = new TableMatrix(toolkit, table, rowIndex);

        while (row != null && clonedRow != null) {
            // initialize row insertion
            insertion.setPosition(clonedRow, 0);

            // move cells
            List cells = matrix.getCellsOfRow(rowIndex);
            for (int column = cells.size() - 1; column >= splitIndex; column--) {
                Node cell = (Node) cells.get(column);
                // Only cells whose parent is the current row move. This skips empty entries and
                // cells belonging to another row. It also skips further entries of a cell that has
                // already moved, since its parent is then the copied row.
                if (cell != null && cell.getParentNode().equals(row)) {
                    insertion.setNode(cell);
                    insertion.performEditOperation();
                }
            }

            // next row
            row = toolkit.getPreviousRow(row);
            clonedRow = toolkit.getPreviousRow(clonedRow);
            rowIndex--;
        }
    }

    public BoundaryPoint getBetweenPosition() {
        return betweenPosition;
    }

    public boolean isInsertParagraphBetween() {
        return insertParagraphBetween;
    }

    /**
     * If true inserts an empty default paragraph between the two tables.
     * <p>
     * Default is <code>true</code>
     */
    public void setInsertDefaultParagraphBetween(boolean insertParagraphBetween) {
        this.insertParagraphBetween = insertParagraphBetween;
    }

    public void setColumn(Node table, int column) {
        this.table = table;
        this.column = column;
    }

    /**
     * Takes the column index and the table from the block's table cell; a block outside any table
     * leaves the current settings.
     */
    public void setBlock(Block block) {
        Node cell = block.getTableCell();
        if (cell != null) {
            TableToolkit toolkit = getTableToolkit();
            this.column = toolkit.getColumnIndex(cell);
            this.table = toolkit.getTableForCell(cell);
        }
    }

    /**
     * Only the first block fragment collected from the container is used; with no fragments
     * nothing changes.
     */
    public void setBlocks(BoundaryContainer container) {
        ArrayList blocks = new ArrayList();
        getEditorKit().collectBlockFragments(container, blocks);
        if (!blocks.isEmpty()) {
            BlockFragment fragment = (BlockFragment) blocks.get(0);
            setBlock(fragment.getBlock());
        }
    }

    public void setBlocks(BoundaryContainer[] containers) {
        // Only the first container counts, so the array must hold at least one.
        setBlocks(containers[0]);
    }

}
