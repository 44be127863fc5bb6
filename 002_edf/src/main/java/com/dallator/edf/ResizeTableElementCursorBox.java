/*
 * Extends the table resize drag to the border between two adjacent columns or rows. A caller sets
 * the column or row index; computeColumnWidths or computeRowHeights then records the cell nodes or
 * row nodes involved, their sizes in CSS pixels and their combined size in the configured unit.
 * updateX and updateY roll the document back to the press-time undo state and write new inline
 * widths or heights from the drag offset. For columns, the first column takes the offset and the
 * second gets the rest of the combined size. Release clears the captured node lists and rows.
 */
package com.dallator.edf;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.TableData;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

abstract class ResizeTableElementCursorBox extends ResizeTableCursorBox {
	/**
	 * Index of the upper row of the pair; -1 until setIndexRow is called.
	 */
	private int _row = -1;
	/**
	 * Index of the left column of the pair; -1 until setIndexColumn is called. computeColumnWidths
	 * reads this index and the next one.
	 */
	private int _column = -1;
	/**
	 * Cell nodes of each column, single-span cells first; null before computeColumnWidths and
	 * after release.
	 */
	private ArrayList _elementsOfColumn1 = null;
	private ArrayList _elementsOfColumn2 = null;
	private Node _row1 = null;
	private Node _row2 = null;
	/**
	 * Smallest content width among the column's cells, in CSS pixels.
	 */
	private int _styleWidth1 = 0;
	private int _styleWidth2 = 0;
	private int _styleHeight1 = 0;
	private int _styleHeight2 = 0;
	/**
	 * Combined width of both columns in the configured unit, floored; the two new widths are split
	 * from this total.
	 */
	private float _initialWidth = 0;
	private float _initialHeight = 0;

	public ResizeTableElementCursorBox(InputHandler handler,
	  int left,
		int top,
		int width,
		int height,
		BoxView boxView,
		Cursor cursor) {
		super(handler, left, top, width, height, boxView, cursor);
	}

	@Override
	protected void mouseReleasedInternal(MouseEvent e) {
		_elementsOfColumn1 = null;
		_elementsOfColumn2 = null;
		_row1 = null;
		_row2 = null;
	}

	/**
	 * Example in percentage mode: smallest widths of 120 and 180 in a 600 px table give 300 px, so
	 * _initialWidth is 50.
	 */
	protected void computeColumnWidths(TableConfig tableConfig) {
		TableData tableData = getBoxView().getTableData();
		List columnList1 = tableData.getColumnCellsList(_column);
		List columnList2 = null;
		// The right-hand column is read only when _column is below the matrix column count.
		if (_column < tableData.getMatrix().getColumnCount()) {
			columnList2 = tableData.getColumnCellsList(_column + 1);
		}
		if (columnList1 != null) {
			_elementsOfColumn1 = new ArrayList(columnList1.size());
			_styleWidth1 = collectColumnCells(columnList1, _elementsOfColumn1);
		}
		if (columnList2 != null) {
			_elementsOfColumn2 = new ArrayList(columnList2.size());
			_styleWidth2 = collectColumnCells(columnList2, _elementsOfColumn2);
		}
		float fullWidth = _styleWidth1 + _styleWidth2;
		_initialWidth = Math.round(Math.floor(toUnitLength(fullWidth, getTableWidth(), tableConfig.getDefaultWidthUnit())));
	}

	// Collects the cell nodes of a column (single-span cells first) and returns the smallest content width
	private int collectColumnCells(
	  List leftColumnCellList,
		List elementsOfColumn) {
		if (leftColumnCellList != null) {
			ViewRoot viewRoot = getComponent().getViewRoot();
			int leftColumnCellCount = leftColumnCellList.size();
			ArrayList singleSpanCells = null;
			ArrayList multiSpanCells = null;
			// Sentinel meaning no cell was seen; it is reset to 0 below if the loop found no cell
			// of that kind.
			float shortestSpanWidth = Integer.MAX_VALUE;
			float shortestMultiSpanWidth = Integer.MAX_VALUE;

			for (int i = 0; i < leftColumnCellCount; i++) {
				TableCellBoxView tableCell = (TableCellBoxView) leftColumnCellList.get(i);
				if (tableCell == null) {
					continue;
				}
				int span = tableCell.getColumnSpan();
				if (span == 1) {
					if (singleSpanCells == null) {
						singleSpanCells = new ArrayList();
					}
					singleSpanCells.add(tableCell.getNode());
					// Content widths are converted to CSS pixels and truncated to int as the
					// running minimum.
					int width = (int) Math.min(shortestSpanWidth, viewRoot.getCssPixel(tableCell.getContentBounds().width));
					shortestSpanWidth = width;
				} else {
					if (multiSpanCells == null) {
						multiSpanCells = new ArrayList();
					}
					multiSpanCells.add(tableCell.getNode());
					int width = (int) Math.min(shortestMultiSpanWidth, viewRoot.getCssPixel(tableCell.getContentBounds().width));
					shortestMultiSpanWidth = width;
				}
			}
			if (shortestSpanWidth == Integer.MAX_VALUE) {
				shortestSpanWidth = 0;
			}
			if (shortestMultiSpanWidth == Integer.MAX_VALUE) {
				shortestMultiSpanWidth = 0;
			}
			// When single-span cells exist, their minimum is returned, and the multi-span cells
			// are still added after them. Since their span differs, setColumnCellWidths clears
			// their widths. Otherwise the multi-span minimum is returned.
			if (singleSpanCells != null && !singleSpanCells.isEmpty()) {
				elementsOfColumn.addAll(singleSpanCells);
				if (multiSpanCells != null) {
					elementsOfColumn.addAll(multiSpanCells);
				}
				return Math.round(shortestSpanWidth);
			} else {
				if (multiSpanCells != null) {
					elementsOfColumn.addAll(multiSpanCells);
				}
				return Math.round(shortestMultiSpanWidth);
			}
		} else {
			return 0;
		}
	}

	/**
	 * Captures the row pair's heights in CSS pixels and their nodes; the second row is read only
	 * when _row is below the row count.
	 */
	protected void computeRowHeights(TableConfig tableConfig) {
		if (tableConfig.getDefaultHeightUnit() == CSSPrimitiveValue.CSS_PERCENTAGE) {
		}

		TableData tableData = getBoxView().getTableData();
		ViewRoot viewRoot = getComponent().getViewRoot();

		TableRowBoxView row1 = tableData.getRow(_row);
		TableRowBoxView row2 = null;
		if (_row < tableData.getRowCount()) {
			row2 = tableData.getRow(_row + 1);
		}

		if (row1 != null) {
			_styleHeight1 = Math.round(viewRoot.getCssPixel(row1.getContentBounds().height));
			_row1 = row1.getNode();

		}
		if (row2 != null) {
			_styleHeight2 = Math.round(viewRoot.getCssPixel(row2.getContentBounds().height));
			_row2 = row2.getNode();
		}
		float fullHeight = _styleHeight1 + _styleHeight2;
		// Combined height in the configured unit, floored. Example in percentage mode: 40 + 60 in
		// a 400 px table gives 25.
		_initialHeight = Math.round(Math.floor(toUnitLength(fullHeight, getTableHeight(), tableConfig.getDefaultHeightUnit())));
	}

	/**
	 * Uses the same rollback pattern as resizeTable: suspend auto update, undo everything since
	 * the press-time state, then write the new column widths. Errors are printed and swallowed.
	 */
	protected void updateX(int deltaX, TableConfig tableConfig) {
		ViewRoot vr = getComponent().getViewRoot();
		boolean oldAutoUpateValue = false;
		if (vr != null) {
			oldAutoUpateValue = vr.setAutoUpdate(false);
		}
		try {
			// Undo changes done so far
			DocumentState ds = getDocumentState();
			if (ds != getComponent().getDocument().getUndoableEditManager().getCurrentDocumentState()){
				ds.undoAllFollowing();
			}
			applyColumnWidths(deltaX, _styleWidth1, getTableWidth(), _initialWidth, _elementsOfColumn1, _elementsOfColumn2, tableConfig);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (oldAutoUpateValue) {
				vr.setAutoUpdate(true);
			}
		}
	}

	/**
	 * Vertical counterpart of updateX for the row pair, with the same rollback and auto-update
	 * handling.
	 */
	protected void updateY(int deltaY, TableConfig tableConfig) {
		ViewRoot vr = getComponent().getViewRoot();
		boolean oldAutoUpateValue = false;
		if (vr != null) {
			oldAutoUpateValue = vr.setAutoUpdate(false);
		}
		try {
			// Undo changes done so far
			DocumentState ds = getDocumentState();
			if (ds != getComponent().getDocument().getUndoableEditManager().getCurrentDocumentState()){
				ds.undoAllFollowing();
			}
			applyRowPairHeights(deltaY, _styleHeight1, getTableHeight(), _initialHeight, _row1, _row2, tableConfig);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (oldAutoUpateValue) {
				vr.setAutoUpdate(true);
			}
		}
	}

	/**
	 * The first column's new width is styleWidth1 + deltaX in the unit, floored and at least 1.
	 * The second gets initialWidth minus that, at least 1, so the pair keeps its combined size
	 * unless a clamp applies. Example in percentage mode, 600 px table: 120 + 30 gives 25, and an
	 * initial 50 leaves 25.
	 */
	private void applyColumnWidths(int deltaX, int styleWidth1, int tableWidth, float initialWidth, List elementsOfColumn1, List elementsOfColumn2, TableConfig tableConfig) {
		float newFirstColumnWidth = Math.round(Math.floor(toUnitLength(styleWidth1 + deltaX, tableWidth, tableConfig.getDefaultWidthUnit())));
		newFirstColumnWidth = Math.max(1, newFirstColumnWidth);
		float newSecondColumnWidth = Math.max(1, initialWidth - newFirstColumnWidth);

		String unitStr = CSSToolkit.getUnitString(tableConfig.getDefaultWidthUnit());
		if (elementsOfColumn1 != null) {
			setColumnCellWidths(elementsOfColumn1, newFirstColumnWidth, unitStr);
		}
		if (elementsOfColumn2 != null) {
			setColumnCellWidths(elementsOfColumn2, newSecondColumnWidth, unitStr);
		}
	}

	// Sets the width while all cells share the same column span; later cells get their width removed
	private void setColumnCellWidths(List elements, float width, String style) {	
	  TableToolkit toolkit = getEditorKit().getTableToolkit();
	  boolean isSameSpans = true;
	  int lastSpan = -1;

	  for (int i = 0; i < elements.size(); i++) {
		Node node = (Node) elements.get(i);
		int span = toolkit.getColumnSpan(node);
		
		// Once any cell's span differs from the one before it, isSameSpans stays false, and every
		// later cell has both its width attribute and inline width removed.
		if (lastSpan != -1 && lastSpan != span) {
		  isSameSpans = false;
		}
		
		lastSpan = span;
		
		if (isSameSpans) {
		  DOMToolkit.removeAttribute(node, WIDTH, true);
		  // The width text is the float's Java form followed by the unit string, such as 25.0 and
		  // then the unit.
		  DOMToolkit.setCSSInlineProperty(node, WIDTH, "" + width + style, null);
		} else {
		  DOMToolkit.removeAttribute(node, WIDTH, true);
		  DOMToolkit.removeCSSInlineProperty(node, WIDTH);
		}
	  }
	}

	/**
	 * deltaX here is the vertical offset. Only the first row's height is written, as styleHeight1
	 * + deltaX in the unit, floored and at least 1; row2 and initialHeight are not used.
	 */
	private void applyRowPairHeights(int deltaX, int styleHeight1, int tableHeight, float initialHeight, Node row1, Node row2, TableConfig tableConfig) {
		float newFirstRowHeight = Math.round(Math.floor(toUnitLength(styleHeight1 + deltaX, tableHeight, tableConfig.getDefaultHeightUnit())));
		newFirstRowHeight = Math.max(1, newFirstRowHeight);
		String unitStr = CSSToolkit.getUnitString(tableConfig.getDefaultHeightUnit());
		if (row1 != null) {
			DOMToolkit.removeAttribute(row1, HEIGHT, true);
			DOMToolkit.setCSSInlineProperty(row1, HEIGHT, "" + newFirstRowHeight + unitStr, null);
		}
	}

	/**
	 * Like the parent's pixelsToUnit but without rounding for non-percentage units; callers floor
	 * and round the result. In percentage mode it returns 100 * length / reference, rounded.
	 */
	private float toUnitLength(float deltaX, float totalRowWidth, short widthUnit) {
		int resolution = getComponent().getViewRoot().getCssPixelResolutionValue();

		if (widthUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			return Math.round(100.0 * deltaX / totalRowWidth);
		}

		return CSSUnitConversion.convertUnit(deltaX,
				CSSPrimitiveValue.CSS_PX,
				widthUnit,
				resolution);
	}

	/**
	 * Must be set before computeColumnWidths runs.
	 */
	public void setIndexColumn(int column) {
		_column = column;
	}

	/**
	 * @param row The row to set.
	 */
	public void setIndexRow(int row) {
		this._row = row;
	}

	/**
	 * @return Returns the styleWidth1.
	 */
	public int getStyleWidth1() {
		return _styleWidth1;
	}

	/**
	 * @return Returns the styleWidth2.
	 */
	public int getStyleWidth2() {
		return _styleWidth2;
	}

	/**
	 * @return Returns the styleHeight1.
	 */
	public int getStyleHeight1() {
		return _styleHeight1;
	}

	/**
	 * @return Returns the styleHeight2.
	 */
	public int getStyleHeight2() {
		return _styleHeight2;
	}

	/**
	 * @return Returns the initialWidth.
	 */
	public float getInitialWidth() {
		return _initialWidth;
	}

	/**
	 * @return Returns the initialHeight.
	 */
	public float getInitialHeight() {
		return _initialHeight;
	}

	/**
	 * @return Returns the elementsOfColumn1.
	 */
	public ArrayList getFirstColumn() {
		return _elementsOfColumn1;
	}

	/**
	 * @return Returns the elementsOfColumn2.
	 */
	public ArrayList getSecondColumn() {
		return _elementsOfColumn2;
	}

	/**
	 * @return Returns the firstRow.
	 */
	public Node getFirstRow() {
		return _row1;
	}

	/**
	 * @return Returns the secondRow.
	 */
	public Node getSecondRow() {
		return _row2;
	}
}
