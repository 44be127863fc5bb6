package com.dallator.util.swing;

/**
 * Base of table models, with short names for telling the listeners which
 * rows were inserted, changed or deleted.
 */
public abstract class AbstractTableModel extends javax.swing.table.AbstractTableModel {

	/**
	 * Tell the listeners that the rows firstRow to lastRow were inserted.
	 */
	protected void fireRowsInserted(int firstRow, int lastRow) {
		fireTableRowsInserted(firstRow, lastRow);
	}

	/**
	 * Tell the listeners that the rows firstRow to lastRow changed.
	 */
	protected void fireRowsChanged(int firstRow, int lastRow) {
		fireTableRowsUpdated(firstRow, lastRow);
	}

	/**
	 * Tell the listeners that the rows firstRow to lastRow were deleted.
	 */
	protected void fireRowsDeleted(int firstRow, int lastRow) {
		fireTableRowsDeleted(firstRow, lastRow);
	}
}
