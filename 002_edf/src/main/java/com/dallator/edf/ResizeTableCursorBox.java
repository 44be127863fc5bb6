/*
 * Drives a mouse drag that resizes a whole table by rewriting inline CSS on its element. On press
 * it records the pointer position, the table's content size, minimum width, row heights and
 * margins, and saves the current undo state as a baseline. Each drag event rolls the document back
 * to that baseline and calls the subclass's updateInternal with the total offset from the press
 * point; the protected resizeTableLeft, resizeTableRight and resizeTableBottom helpers turn such
 * an offset into width, margin or height values. Release ends the undoable edit and drops the
 * baseline. Measurements are kept in unzoomed CSS pixels and converted to the editor kit's
 * configured table units only when written.
 */
package com.dallator.edf;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.formatter.MinMaxWidthToolkit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

abstract class ResizeTableCursorBox extends CursorBox {
  private static final boolean flagOff = false;

  private static final boolean flagOn = true;

  private static final String tableResizeName = "Table Resize";

  private static final String leftProperty = "left";

  private static final String marginRightProperty = "margin-right";

  private static final String marginLeftProperty = "margin-left";

  protected static final String WIDTH = "width";

  protected static final String HEIGHT = "height";

  private static final String rightProperty = "right";

  private static final String alignAttribute = "align";
  
	/**
	 * Undo state taken at mouse press. Each drag rolls back to it, so edits never pile up across
	 * drag events. It is null between a release and the next press.
	 */
	private DocumentState _documentState = null;

	private BoxView _boxView = null;

	/**
	 * Pointer position at press, in unzoomed coordinates. Drag offsets are measured from here, not
	 * from the previous drag event.
	 */
	private int _mouseX = 0;

	private int _mouseY = 0;

	private Node _node = null;

	private int _tableWidth = 0;
	private int _tableHeight = 0;
	/**
	 * Smallest width the table may be shrunk to: the layout minimum plus the left and right border
	 * widths, in CSS pixels.
	 */
	private int _tableMinWidth = 0;

	/**
	 * Margins at press. They are read from the anonymous caption container instead of the table
	 * box when the table has a caption.
	 */
	private int _tableMarginLeft = 0;

	private int _tableMarginRight = 0;
	
	/**
	 * Row heights at press, in row order; applyRowHeights distributes a vertical offset in
	 * proportion to these.
	 */
	private float[] _rowHeights;
	/**
	 * Padding-box width of the containing block, taken once at construction. Margins plus the
	 * minimum width are clamped to fit inside it.
	 */
	private int _containingBlockWidth;

	/**
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param boxView
	 */
	public ResizeTableCursorBox(InputHandler handler, 
          int left,
					int top,
					int width,
					int height,
					BoxView boxView,
                    Cursor cursor) {
		super(handler, 
            left, 
            top, 
            width, 
            height, 
            cursor);
		_boxView = boxView;

		_containingBlockWidth = boxView.getContainingBlockBox().getPaddingBoxWidth();

		_node = boxView.getNodeOrAnonymousNode();

		setColor(new Color(0.0f, 0.75f, 0.75f, 0.5f));
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Press coordinates and all table measurements are captured before any edit, so later
		// drags compute against an unchanged snapshot even though each drag rewrites the document.
		int x = getNormalizedMouseX(e);
		int y = getNormalizedMouseY(e);
		_mouseX = x;
		_mouseY = y;

		BoxView boxView = getBoxView();
		setTableWidth(getNormalizedBoxDimension(boxView.getContentRectangle().width));
		setTableHeight(getNormalizedBoxDimension(boxView.getContentRectangle().height));
		setTableMinWidth(getNormalizedBoxDimension(computeTableMinWidth(boxView)));
    _rowHeights = captureRowHeights(boxView);

		// A captioned table sits inside an anonymous caption container, and its margins are read
		// from that container, so walk up to it. If none is found, the table box's own margins are
		// used.
		if (boxView.isCaptionedContent()) {
			BoxView container = boxView.getParent();
			while (container != null && !container.isAnonymousCaptionContainer()) {
				container = container.getParent();
			}
			if (container != null) {
				// Found caption container; get margins
				boxView = container;
			}
		}
		// Else, get margins of table box to check for resize
		_tableMarginLeft = getNormalizedBoxDimension(boxView.getMarginLeftValue());
		_tableMarginRight = getNormalizedBoxDimension(boxView.getMarginRightValue());

		// Ends any open undoable edit and takes the resulting state as the baseline. It must run
		// after the measurements and before any drag modifies the document.
		setDocumentState(updatePresentationNames(tableResizeName));

		// The subclass hook runs last, so it sees all captured values.
		mousePressedInternal(e);
	}

	/**
	 * Asks MinMaxWidthToolkit for the table's width range against the containing block's
	 * margin-box width. Slot 0 of the result is taken as the content minimum, and the border
	 * widths are added so it can be compared with margins and the containing width.
	 */
	private int computeTableMinWidth(BoxView boxView) {
		int[] widths = new int[3];
		MinMaxWidthToolkit.computeTableMinWrappedMinMaxWidth(
        boxView, 
        widths,
        true,
        false, 
        false,
        boxView.getContainingBlockBox().getMarginBoxWidth());
		int extraWidth = boxView.getBorderEdge().left.getPixel() + boxView.getBorderEdge().right.getPixel();
		return widths[0] + extraWidth;
	}

	/**
	 * Walks the row views from the first row. The array length is the table's row count; if the
	 * chain ends early, the remaining entries stay 0.
	 */
	private float[] captureRowHeights(BoxView boxView) {
		TableData tableData = boxView.getTableData();
		int rowCount = tableData.getRowCount();
		float[] rowHeights = new float[rowCount];
		int i = 0;
		TableRowBoxView row = tableData.getFirstRow();
		while (row != null && i < rowCount) {
			rowHeights[i++] = (float) row.getHeight();
			row = row.getNextRow();
		}
		
		return rowHeights;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Closes the undoable edit the drag worked in, then drops the baseline before the subclass
		// hook runs.
		getComponent().getDocument().getUndoableEditManager().endUndoableEdit();

		_documentState = null;

		mouseReleasedInternal(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Passes the pointer's current unzoomed position; resizeTable computes the offset from the
		// press point.
		resizeTable(getNormalizedMouseX(e), getNormalizedMouseY(e));
	}

	protected void mousePressedInternal(MouseEvent e) {
	}

	protected void mouseReleasedInternal(MouseEvent e) {
	}

  /**
   * Receives the total offset from the press point in CSS pixels (dx horizontal, dy vertical) and
   * writes the new geometry. It is called on a document already rolled back to the press state.
   */
  protected abstract void updateInternal(int dx, int dy);

	private void resizeTable(int x, int y) {
		ViewRoot vr = getComponent().getViewRoot();
		boolean oldAutoUpateValue = false;
		if (vr != null) {
			// Automatic view updates are suspended while the rollback and rewrite run;
			// setAutoUpdate returns the previous setting so it can be restored.
			oldAutoUpateValue = vr.setAutoUpdate(false);
		}
		try {
			// Undo changes done so far
			DocumentState ds = getDocumentState();
			// If edits were made since the baseline, undo them all so updateInternal starts from
			// the press-time document. Dragging back to the press point therefore restores the
			// original values.
			if (ds != getComponent().getDocument().getUndoableEditManager().getCurrentDocumentState()){
				ds.undoAllFollowing();
			}
      updateInternal(x-getMouseX(), y-getMouseY());

			// Adds and at once removes a marker attribute on the table node. The node's attributes
			// end unchanged, but it sees two changes after the resize edits.
			String name = "ro-table-resized";
			DOMToolkit.setAttribute(getNode(), name, name, true);
			DOMToolkit.removeAttribute(getNode(), name, true);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// Auto update is turned back on only if it was on before. vr is non-null in that case,
			// because the flag is set only from it.
			if (oldAutoUpateValue) {
				vr.setAutoUpdate(true);
			}
		}
	}

	/**
	 * Moves the table's left edge by deltaY pixels (a positive value moves it right and shrinks
	 * the table) by trading width against margin-left. Growth to the left is limited to the
	 * existing left margin; with no left margin, only a positive deltaY proceeds.
	 */
	protected void resizeTableLeft(Node table, XMLEditorKit kit, int tableWidth, int deltaY, int originalMarginLeft, int originalMarginRight) {
		if (table == null) {
			return;
		}
		if (originalMarginLeft > 0) {
			if (deltaY < 0) {
				// Example: with a margin of 30 and deltaY of -50, deltaY becomes -30, so the edge
				// stops at the containing block.
				if (deltaY + originalMarginLeft < 0) {
					deltaY = -originalMarginLeft;
				}
			}
		} else if (deltaY <= 0) {
			return;
		}

		short widthUnit = getEditorKit().getTableConfig().getDefaultWidthUnit();

		// Do not allow to make element smaller than minimum width
		if (originalMarginLeft + originalMarginRight + deltaY + _tableMinWidth > _containingBlockWidth) {
			deltaY = _containingBlockWidth - _tableMinWidth - originalMarginRight - originalMarginLeft;
		}

		// First remove all values that might interfere
		DOMToolkit.removeAttribute(table, alignAttribute, flagOn);
		DOMToolkit.removeAttribute(table, WIDTH, flagOn);

		// With percentage units, toWidthUnit yields 100 whatever the delta. Other units convert
		// tableWidth - deltaY pixels to a whole number in that unit.
		float newTableWidth = toWidthUnit(tableWidth - deltaY, tableWidth, widthUnit);
		// margin-right keeps its press value, passed through unitToPixels and written in px.
		float newTableMarginRight = unitToPixels(originalMarginRight, tableWidth, widthUnit);

		DOMToolkit.setCSSInlineProperty(table, WIDTH, toUnitString(newTableWidth, widthUnit), null);
		DOMToolkit.setCSSInlineProperty(table, marginRightProperty, toUnitString(newTableMarginRight, CSSPrimitiveValue.CSS_PX), null);

		// Unless the table floats right, margin-left absorbs the delta; a right-floated table has
		// margin-left removed instead.
		if (kit.isLeftFloated(table)) {
			float newTableMarginLeft = unitToPixels(originalMarginLeft + deltaY, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(table, marginLeftProperty, toUnitString(newTableMarginLeft, CSSPrimitiveValue.CSS_PX), null);
		} else if (kit.isRightFloated(table)) {
			DOMToolkit.removeCSSInlineProperty(table, marginLeftProperty);
		} else {
			float newTableMarginLeft = unitToPixels(originalMarginLeft + deltaY, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(table, marginLeftProperty, toUnitString(newTableMarginLeft, CSSPrimitiveValue.CSS_PX), null);
		}
	}

	/**
	 * Moves the table's right edge by deltaY pixels (a positive value moves it right and widens
	 * the table) by trading width against margin-right. Growth is limited to the existing right
	 * margin; with no right margin, only a non-positive deltaY proceeds.
	 */
	protected void resizeTableRight(Node table, XMLEditorKit kit, int tableWidth, int deltaY, int originalMarginLeft, int originalMarginRight) {
		if (table == null) {
			return;
		}
		// Check if deltaY could shrink table smaller than minimum; if yes, then truncate
		if (originalMarginRight > 0) {
			// Example: with a margin of 30 and deltaY of 50, deltaY becomes 30.
			if (originalMarginRight - deltaY < 0) {
				deltaY = originalMarginRight;
			}
		} else if (deltaY > 0) {
			return;
		}

		short widthUnit = getEditorKit().getTableConfig().getDefaultWidthUnit();

		// Do not allow to make element smaller than minimum width
		if (originalMarginLeft + originalMarginRight - deltaY + _tableMinWidth > _containingBlockWidth) {
			deltaY = originalMarginLeft + originalMarginRight + _tableMinWidth - _containingBlockWidth;
		}

		// First remove all values that might interfere
		DOMToolkit.removeAttribute(table, alignAttribute, flagOn);
		DOMToolkit.removeAttribute(table, WIDTH, flagOn);

		// The width is tableWidth + deltaY (100 in percentage mode, as on the left side), and
		// margin-left stays at its press value.
		float newTableWidth = toWidthUnit(tableWidth + deltaY, tableWidth, widthUnit);
		float newTableMarginLeft = unitToPixels(originalMarginLeft, tableWidth, widthUnit);

		DOMToolkit.setCSSInlineProperty(table, WIDTH, toUnitString(newTableWidth, widthUnit), null);
		DOMToolkit.setCSSInlineProperty(table, marginLeftProperty, toUnitString(newTableMarginLeft, CSSPrimitiveValue.CSS_PX), null);
		// A left-floated table drops margin-right; otherwise margin-right shrinks by deltaY as the
		// width grows.
		if (kit.isLeftFloated(table)) {
			DOMToolkit.removeCSSInlineProperty(table, marginRightProperty);
		} else if (kit.isRightFloated(table)) {
			float newTableMarginRight = unitToPixels(originalMarginRight - deltaY, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(table, marginRightProperty, toUnitString(newTableMarginRight, CSSPrimitiveValue.CSS_PX), null);
		} else {
			float newTableMarginRight = unitToPixels(originalMarginRight - deltaY, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(table, marginRightProperty, toUnitString(newTableMarginRight, CSSPrimitiveValue.CSS_PX), null);
		}
	}

	/**
	 * Resizes the table vertically. The table height becomes auto and all cell heights are
	 * cleared, so the row heights, scaled from their press values, are the only heights left on
	 * the table's elements. deltaX is not used.
	 */
	protected void resizeTableBottom(Node table, XMLEditorKit kit, int deltaX, int deltaY) {
		if (table == null) {
			return;
		}
		short heightUnit = getEditorKit().getTableConfig().getDefaultHeightUnit();

		// First remove all values that might interfere
		DOMToolkit.removeAttribute(table, HEIGHT, flagOn);
		DOMToolkit.setCSSInlineProperty(table, HEIGHT, "auto", null);

		TableToolkit tableHelper = kit.getTableToolkit();

		clearCellHeights(table, tableHelper);
    applyRowHeights(deltaY, table, tableHelper, _rowHeights, heightUnit);
	}

	/**
	 * Removes both the height attribute and the inline height from every cell of every row,
	 * following the TableToolkit traversal.
	 */
	private void clearCellHeights(Node table, TableToolkit tableHelper) {	
		Node row = tableHelper.getFirstRow(table);
 		while (row != null) {
 			Node cell = tableHelper.getFirstCell(row); 		 			
 			while (cell != null) {
 				DOMToolkit.removeAttribute(cell, HEIGHT, flagOn);
 				DOMToolkit.removeCSSInlineProperty(cell, HEIGHT);
  			cell = tableHelper.getNextCell(cell);
 			}
 			row = tableHelper.getNextRow(row);
 		}
	}

  // Distributes deltaY over the rows in proportion to their original heights
  private void applyRowHeights(int deltaY, Node table, TableToolkit tableHelper, float[] originalRowHeights, short heightUnit) {
    Node row = tableHelper.getFirstRow(table);
    int index = 0;
    // Stops at the end of the DOM rows or of the captured array, whichever comes first; any
    // further rows are left as they are.
    while (row != null && index < originalRowHeights.length) {
      int totalHeight = getTableHeight();
      // Each row gets deltaY times its share of the press-time table height. Example: a table of
      // 100 with rows of 40 and 60 and deltaY of 50 gives 40+20=60 and 60+30=90. Heights never go
      // below 0.
      float deltaYRow = deltaY * (originalRowHeights[index] / totalHeight);
      float newRowHeight = Math.max(0, originalRowHeights[index] + deltaYRow);
      DOMToolkit.removeAttribute(row, HEIGHT, flagOn);
      DOMToolkit.setCSSInlineProperty(row, HEIGHT, toUnitString(newRowHeight, heightUnit), null);
      row = tableHelper.getNextRow(row);
      index++;
    }
  }

	/**
	 * The first argument is a pixel length despite its name. In percentage mode it is ignored, and
	 * the result is always 100, the full reference width.
	 */
	private float toWidthUnit(float deltaX, float totalRowWidth, short widthUnit) {
		if (widthUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			return pixelsToUnit(totalRowWidth, totalRowWidth, widthUnit);
		} else {
			return pixelsToUnit(deltaX, totalRowWidth, widthUnit);
		}
	}

	private float toUnitValue(float deltaXPixel, float totalRowWidth, short widthUnit) {
		return pixelsToUnit(deltaXPixel, totalRowWidth, widthUnit);
	}

	/**
	 * Converts a pixel length to a whole number in the given unit and back to pixels, so the
	 * result snaps to that unit's steps. In percentage mode the pixel value is returned unchanged,
	 * floored at 0.
	 */
	private float unitToPixels(float deltaXPixel, float totalRowWidth, short widthUnit) {
		float newFirstRowSpanSize = pixelsToUnit(deltaXPixel, totalRowWidth, widthUnit);

		if (widthUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			return Math.max(0, deltaXPixel);
		}

		return Math.max(0, Math.round(CSSUnitConversion.convertUnit(newFirstRowSpanSize,
				widthUnit,
				CSSPrimitiveValue.CSS_PX,
				getComponent().getViewRoot().getCssPixelResolutionValue())));
	}

	/**
	 * Builds the CSS text from the float's Java string form, such as 300.0, followed by
	 * CSSToolkit's string for the unit code.
	 */
	private String toUnitString(float newFirstRowSpanSize, short widthUnit) {
		return newFirstRowSpanSize + CSSToolkit.getUnitString(widthUnit);
	}

	/**
	 * Percentage mode returns the share of totalRowWidth rounded to a whole percent: 150 of 600
	 * gives 25. Other units convert from px at the view root's CSS pixel resolution, rounded and
	 * floored at 0.
	 */
	private float pixelsToUnit(float deltaX, float totalRowWidth, short widthUnit) {
		int resolution = getComponent().getViewRoot().getCssPixelResolutionValue();

		if (widthUnit == CSSPrimitiveValue.CSS_PERCENTAGE) {
			return Math.round(100.0 * deltaX / totalRowWidth);
		}

		return Math.max(0, Math.round(CSSUnitConversion.convertUnit(
      deltaX,
			CSSPrimitiveValue.CSS_PX,
			widthUnit,
			resolution)));
	}

  protected int getNormalizedMouseX(MouseEvent e) {
    // The coordinate is passed through the component's removeZoom and rounded, so it compares with
    // CSS pixel measurements.
    return Math.round(getComponent().removeZoom(e.getX()));
  }

  protected int getNormalizedMouseY(MouseEvent e) {
    return Math.round(getComponent().removeZoom(e.getY()));
  }

  protected int getNormalizedBoxDimension(float p) {
    // Converts a view dimension to CSS pixels through the view root and rounds it.
    return Math.round(getComponent().getViewRoot().getCssPixel(p));
  }

  /**
   * Ends the open undoable edit, names the next one for undo and redo, and returns the current
   * document state as the baseline. It returns null if the component, document or edit manager is
   * missing.
   */
  protected DocumentState updatePresentationNames(String name) {
	JXMLComponent component = getComponent();
	if (component != null) {
	  PSVIDocumentImplExt doc = component.getDocument();
	  if (doc != null) {
		UndoableEditManager uem = doc.getUndoableEditManager();
		if (uem != null) {
		  uem.endUndoableEdit();
		  uem.setPresentationName(name);
		  uem.setUndoPresentationName(name);
		  uem.setRedoPresentationName(name);
		  return uem.getCurrentDocumentState();
		}
	  }
	}
	return null;
  }

  /**
   * @return Returns the documentState.
   */
  protected DocumentState getDocumentState() {
    return _documentState;
  }
  /**
   * @return Returns the boxView.
   */
  public BoxView getBoxView() {
    return _boxView;
  }
  /**
   * @return Returns the mouseX.
   */
  public int getMouseX() {
    return _mouseX;
  }
  /**
   * @return Returns the mouseY.
   */
  public int getMouseY() {
    return _mouseY;
  }
  /**
   * @return Returns the tableWidth.
   */
  public int getTableWidth() {
    return _tableWidth;
  }
  /**
   * @return Returns the tableHeight.
   */
  public int getTableHeight() {
    return _tableHeight;
  }
  /**
   * @return Returns the node.
   */
  public Node getNode() {
    return _node;
  }
  /**
   * @return Returns the tableMinWidth.
   */
  public int getTableMinWidth() {
    return _tableMinWidth;
  }
  /**
   * @return Returns the tableMarginLeft.
   */
  public int getTableMarginLeft() {
    return _tableMarginLeft;
  }
  /**
   * @return Returns the tableMarginRight.
   */
  public int getTableMarginRight() {
    return _tableMarginRight;
  }
  /**
   * @param state The documentState to set.
   */
  protected void setDocumentState(DocumentState state) {
    this._documentState = state;
  }
  /**
   * @param tableWidth The tableWidth to set.
   */
  protected void setTableWidth(int tableWidth) {
    this._tableWidth = tableWidth;
  }
  /**
   * @param tableMinWidth The tableMinWidth to set.
   */
  protected void setTableMinWidth(int tableMinWidth) {
    this._tableMinWidth = tableMinWidth;
  }
  /**
   * @param tableHeight The tableHeight to set.
   */
  protected void setTableHeight(int tableHeight) {
    this._tableHeight = tableHeight;
  }
}
