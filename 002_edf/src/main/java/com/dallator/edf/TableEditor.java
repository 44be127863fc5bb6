package com.dallator.edf;

import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * Editor for table BoxViews.
 */
public class TableEditor extends BoxViewEditor {

   private TableConfig tableConfig = null;
   private boolean tableCellHeightEditable = true;

   /**
    * Builds a TableEditor for the given BoxView.
    *
    * @param newInputHandler
    * @param newBoxView
    */
   public TableEditor(InputHandler newInputHandler, BoxView newBoxView) {
      super(newBoxView, newInputHandler);
      tableConfig = newInputHandler.getComponent().getEditorKit().getTableConfig();
   }

   /**
    * Sets if the height of a table cell is editable.
    *
    * @param newTableCellHeightEditable
    */
   public void setTableCellHeightEditable(boolean newTableCellHeightEditable) {
      this.tableCellHeightEditable = newTableCellHeightEditable;
   }

   /**
    * Returns true if the height of a table cell is editable.
    *
    * @return true if the height of a table cell is editable.
    */
   public boolean isTableCellHeightEditable() {
      return tableCellHeightEditable;
   }

   /**
    * Initializes this TableEditor.
    */
   public void init() {
      super.init();
   }

   /**
    * Updates this TableEditor.
    */
   public void update() {
      super.update();
      refreshCursorBoxes();
   }

   /**
    * Releases this TableEditor.
    */
   public void release() {
      super.release();
   }

   /**
    * Paints anything for this node.
    *
    * @param g the Graphics2D instance the path will be painted into.
    */
   public void paint(Graphics2D g) {
      super.paint(g);
   }

   /**
    * Adds all cursor boxes if the component is enabled and editable.
    */
   private void refreshCursorBoxes() {
      removeAllCursorBoxes();
      // show selection and resize handles only if the corresponding component
      // is editable, as well:
      JXMLComponent comp = getComponent();
      if ((comp.isEnabled()) && (comp.isEditable())) {
         XHTMLEditorKit kit = (XHTMLEditorKit) comp.getEditorKit();
         BoxView boxView = getBoxView();
         if (boxView.isTableBoxSemantic() && boxView.getBorderEdge() != null) {
            // Handle thickness is four core pixels scaled to the view and rounded up, so it is
            // never zero at small zoom.
            int SIZE = ((int) Math.ceil(getInputHandler().getComponent().getViewRoot().getCorePixel(4.0F)));

            TableData tableData = boxView.getTableData();
            // Columns come from the whole matrix but rows are local, which matters for a table
            // split across twins such as page fragments.
            int columns = tableData.getMatrix().getColumnCount();
            int rows = tableData.getLocalRowCount();

            addSelectionCursorBoxes(boxView, SIZE, kit);

            // Without rows no resizers are added; only the selection handles remain.
            if (rows > 0) {
               // Bottom corner resizers appear only on the last fragment of a split table, the one
               // without a next twin.
               if (!boxView.hasNextTwin()) {
                  addBottomResizers(boxView, rows, columns, SIZE);
               }
               addHorizontalResizers(boxView, SIZE, columns, kit);

               addColumnResizers(boxView, SIZE, rows, kit);
            }
         }
      }
   }

   private void addSelectionCursorBoxes(BoxView boxView, int SIZE, XMLEditorKit kit) {
      Rectangle rect = getSelectionTopRectangle(boxView, SIZE);
      addCursorBox(new SelectColumnCursorBox(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, true, kit.getTableSelectionTopCursor()));

      rect = getSelectionBottomRectangle(boxView, SIZE);
      addCursorBox(new SelectColumnCursorBox(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, false, kit.getTableSelectionBottomCursor()));

      rect = getSelectionLeftRectangle(boxView, SIZE);
      addCursorBox(new SelectRowCursorBox(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, true, kit.getTableSelectionLeftCursor()));

      rect = getSelectionRightRectangle(boxView, SIZE);
      addCursorBox(new SelectRowCursorBox(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, false, kit.getTableSelectionRightCursor()));

   }

   /**
    * Adds the cursorBoxes for resizing the table box at the bottom.
    *
    * @param view
    * @param rows
    * @param columns
    * @param SIZE
    */
   private void addBottomResizers(BoxView view, int rows, int columns, int SIZE) {
      // add resizer in the bottom left corner:
      Rectangle rect = getResizerBottom(view, SIZE, true);
      addCursorBox(new ResizeTableBottomLeft(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, getBoxView(),
            getInputHandler().getResizeSWCursor(), rows - 1, 0));


      // add resizer in the bottom right corner:
      rect = getResizerBottom(view, SIZE, false);
      addCursorBox(new ResizeTableBottomRight(getInputHandler(),
            rect.x, rect.y, rect.width, rect.height, getBoxView(),
            getInputHandler().getResizeSECursor(), rows - 1, columns - 1));
   }

   /**
    * Adds the cursorBoxes for resizing the columns and the right and left border of the table box.
    *
    * @param view
    * @param SIZE
    * @param columns
    * @param kit
    */
   private void addHorizontalResizers(BoxView view, int SIZE, int columns, XHTMLEditorKit kit) {
      // add resizer in between every column:
      if (columns > 0) {
         // Boundaries between columns only: n columns give n-1 resizers, and the outer edges are
         // covered by the side resizers below.
         for (int j = 0; j < columns - 1; j++) {
            addColumnResizer(j, view, SIZE, kit);
         }

         // add resizers at the left and right border of the table:
         Rectangle rect = getSideResizerRectangle(view, SIZE, true);
         addCursorBox(new ResizeTableLeft(getInputHandler(), rect.x, rect.y, rect.width, rect.height, view,
               kit.getTableResizeWidthCursor()));

         rect = getSideResizerRectangle(view, SIZE, false);
         addCursorBox(new ResizeTableRight(getInputHandler(), rect.x, rect.y, rect.width, rect.height, view,
               kit.getTableResizeWidthCursor()));
      }
   }

   /**
    * Adds the cursorBoxes for resizing all rows.
    *
    * @param view
    * @param SIZE
    * @param kit
    * @param rows
    */
   private void addColumnResizers(BoxView view, int SIZE, int rows, XHTMLEditorKit kit) {
      // add resizer in between every row:
      if ((tableCellHeightEditable) && (rows > 0)) {
         TableData tableData = view.getTableData();
         int lastRow = tableData.getLastRowIndex();
         int firstRow = tableData.getFirstRowIndex();
         // A negative first index or an inverted range means this fragment holds no rows.
         if ((firstRow < 0) || (lastRow < firstRow))
            return;
         for (int i = firstRow; i <= lastRow; i++) {
            addRowResizer(i, view, SIZE, kit);
         }
      }
   }

   /**
    * Adds the cursorBox for resizing the jth column of the table.
    *
    * @param j
    * @param view
    * @param SIZE
    * @param xhtmlEditorKit
    */
   private void addColumnResizer(int j, BoxView view, int SIZE, XMLEditorKit xhtmlEditorKit) {
      TableData tableData = view.getTableData();
      List colList = tableData.getColumnCellsList(j);
      if (colList == null)
         return;
      int end = colList.size();
      int lastRow = tableData.getLastRowIndex();
      int firstRow = tableData.getFirstRowIndex();
      if ((firstRow < 0) || (lastRow < firstRow))
         return;
      // Bounded by the list size as well, because the row range may extend past the cells listed
      // for this column.
      for (int i = firstRow; (i <= lastRow) && (i < end); i++) {
         TableCellBoxView tcb = (TableCellBoxView) colList.get(i);
         if (tcb == null)
            continue;
         // Only cells whose span ends at column j get a handle, so a spanning cell is handled once
         // at its right edge.
         if (tcb.getNextColumnNumber() - 1 != j)
            continue;
         // Skips entries that continue a cell started in an earlier row, so each cell yields one
         // handle.
         if (tcb.getRowNumber() != i)
            continue;
         Rectangle rect = getResizerColumn(view, tcb, SIZE);
         addCursorBox(new ResizeColumnCursorBox(getInputHandler(),
               rect.x, rect.y, rect.width, rect.height, getBoxView(),
               xhtmlEditorKit.getTableResizeWidthCursor(), j));

      }
   }

   /**
    * Adds the cursorBox for resizing the ith row of the table.
    *
    * @param i
    * @param view
    * @param SIZE
    * @param kit
    */
   private void addRowResizer(int i, BoxView view, int SIZE, XMLEditorKit kit) {
      TableData tableData = view.getTableData();
      List rowList = tableData.getRowCellsList(i);
      if (rowList == null)
         return;
      for (int j = 0; j < rowList.size(); j++) {
         TableCellBoxView tcb = (TableCellBoxView) rowList.get(j);
         if (tcb == null)
            continue;
         // Only cells whose row span ends at row i, and whose column span ends at j, yield a
         // handle, so spanning cells are not duplicated.
         if (tcb.getNextRowNumber() - 1 != i)
            continue;
         if (tcb.getNextColumnNumber() - 1 != j)
            continue;

         Rectangle rect = getResizerRow(view, tcb, SIZE);
         addCursorBox(new ResizeRowCursorBox(getInputHandler(),
               rect.x, rect.y, rect.width, rect.height, getBoxView(),
               kit.getTableResizeHeightCursor(), i));
      }
   }

   // rectangle computation:

   /**
    * Returns the resizer rectangle at the bottom.
    *
    * @param view
    * @param size
    * @param left
    * @return the resizer rectangle at the bottom.
    */
   public Rectangle getResizerBottom(BoxView view, int size, boolean left) {
      Edge edge = view.getBorderEdge();
      Rectangle brect = view.getBorderRectangle();
      // The square sits inside the border corner, offset by the border widths. For example, brect
      // x=10, width=200, right border 2 and size 4 give x=204.
      int bottom = edge.bottom.getPixel();
      if (left) {
         int l = edge.left.getPixel();
         return new Rectangle(brect.x + l,
               brect.y + brect.height - bottom - size, size, size);
      }
      else {
         int r = edge.right.getPixel();
         return new Rectangle(brect.x + brect.width - r - size, brect.y
               + brect.height - bottom - size, size, size);
      }
   }

   /**
    * Returns the selection handle at the top (a column) as a rectangle.
    *
    * @param view
    * @param size
    * @return the selection rectangle at the top.
    */
   public Rectangle getSelectionTopRectangle(BoxView view, int size) {
      Edge edge = view.getBorderEdge();
      Rectangle brect = view.getBorderRectangle();
      int top = edge.top.getPixel();
      int left = edge.left.getPixel();
      int right = edge.right.getPixel();
      // The strip reaches size pixels above the border box and covers the top border, excluding
      // the left and right border widths.
      return new Rectangle(brect.x + left, brect.y - size, brect.width - left
            - right, size + top);
   }

   /**
    * Returns the selection handle at the bottom (a column) as a rectangle.
    *
    * @param view
    * @param size
    * @return the selection rectangle at the bottom.
    */
   public Rectangle getSelectionBottomRectangle(BoxView view, int size) {
      Edge edge = view.getBorderEdge();
      Rectangle brect = view.getBorderRectangle();
      int left = edge.left.getPixel();
      int right = edge.right.getPixel();
      int bottom = edge.bottom.getPixel();
      // The -1 +1 cancel, so y is the inner edge of the bottom border and the strip extends size
      // pixels beyond it.
      return new Rectangle(brect.x + left, brect.y + brect.height - 1 + 1
            - bottom, brect.width - left - right, size + bottom);
   }

   /**
    * Returns the selection handle at the left (a row) as a rectangle.
    *
    * @param view
    * @param size
    * @return the selection rectangle at the left.
    */
   public Rectangle getSelectionLeftRectangle(BoxView view, int size) {
      Edge edge = view.getBorderEdge();
      Rectangle brect = view.getBorderRectangle();
      int top = edge.top.getPixel();
      int left = edge.left.getPixel();
      int bottom = edge.bottom.getPixel();
      return new Rectangle(brect.x - size, brect.y + top, size + left,
            brect.height - top - bottom);
   }

   /**
    * Returns the selection handle at the right (a row) as a rectangle.
    *
    * @param view
    * @param size
    * @return the selection rectangle at the right.
    */
   public Rectangle getSelectionRightRectangle(BoxView view, int size) {
      Edge edge = view.getBorderEdge();
      Rectangle brect = view.getBorderRectangle();
      int top = edge.top.getPixel();
      int right = edge.right.getPixel();
      int bottom = edge.bottom.getPixel();
      // The -1 +1 cancel, so x is the inner edge of the right border and the strip extends size
      // pixels past it.
      return new Rectangle(brect.x + brect.width - 1 + 1 - right, brect.y
            + top, size + right, brect.height - top - bottom);
   }

   /**
    * Returns the resizer rectangle for the right or left border of the table.
    *
    * @param view
    * @param size
    * @param left
    * @return the resizer rectangle for the right or left border of the table.
    */
   private Rectangle getSideResizerRectangle(BoxView view, int size, boolean left) {
      // The width is at least size, or half the horizontal border spacing if that is larger, so
      // the handle stays easy to hit with wide spacing.
      int width = Math.max(size, view.getTableData()
            .getBorderSpacingHorizontal() / 2);
      int x = view.getPaddingRectangle().x;
      if (!left)
         x += view.getPaddingRectangle().width - width;
      int y = view.getPaddingRectangle().y;
      int yt = y + view.getPaddingRectangle().height - 1;
      // yt is the last pixel row, so yt - y + 1 equals the padding height.
      return new Rectangle(x, y, width, yt - y + 1);
   }

   /**
    * Returns the resizer rectangle for a column.
    *
    * @param view
    * @param tcb
    * @param size
    * @return the resizer rectangle for a column.
    */
   public Rectangle getResizerColumn(BoxView view, TableCellBoxView tcb, int size) {
      Rectangle br = view.getBorderRectangle();
      Rectangle brect = tcb.getBorderRectangle();
      Edge edge = view.getBorderEdge();
      int top = edge.top.getPixel();
      int bottom = edge.bottom.getPixel();
      TableData tableData = view.getTableData();
      // The variable is named bspaceH but holds the vertical spacing, which is used for the
      // vertical extent.
      int bspaceH = tableData.getBorderSpacingVertical();
      int width = Math.max(size, tableData.getBorderSpacingHorizontal() / 2);
      int x = br.x
            + tableData.getColumnBoundary(tcb.getColumnNumber()
            + tcb.getColumnSpan()) - width / 2;
      int y;
      // In the first row the handle reaches up through the spacing and the top border; other rows
      // start half the spacing up, so neighbouring handles meet.
      if (tcb.getRowNumber() == tableData.getFirstRowIndex()) {
         y = brect.y - bspaceH - top;
      }
      else {
         y = brect.y - bspaceH / 2;
      }
      int h = brect.height + bspaceH;
      if (tcb.getRowNumber() == tableData.getFirstRowIndex()) {
         h += top + bspaceH / 2;
      }
      if (tcb.getRowNumber() == tableData.getLastRowIndex()) {
         h += bottom + bspaceH / 2;
      }
      return new Rectangle(x, y, width, h);
   }

   /**
    * Returns the resizer rectangle for a row.
    *
    * @param view
    * @param tcb
    * @param size
    * @return the resizer rectangle for a row.
    */
   public Rectangle getResizerRow(BoxView view, TableCellBoxView tcb, int size) {
      TableData tableData = view.getTableData();
      int bspaceW = tableData.getBorderSpacingHorizontal();
      int bspaceH = tableData.getBorderSpacingVertical();
      // The height is at least size, or half the vertical spacing if larger.
      int height = Math.max(size, bspaceH / 2);
      int y;
      // When the handle is taller than the vertical spacing, it is centred on the cell's bottom
      // edge; otherwise it is placed at the end of the spacing gap.
      if (height > bspaceH) {
         y = tcb.getBorderRectangle().y + tcb.getBorderRectangle().height
               - height / 2;
      }
      else {
         y = tcb.getBorderRectangle().y + tcb.getBorderRectangle().height
               + bspaceH - height;
      }
      int x = tcb.getBorderRectangle().x - bspaceW / 2;
      int w = tcb.getBorderRectangle().width + bspaceW;
      return new Rectangle(x, y, w, height);
   }

   // Cursor boxes:

   // -- block cursor box:

   private class MoveCursorBox extends CursorBox {
      public BoxView boxView = null;

      public MoveCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor) {
         super(inputHandler, x, y, width, height, cursor);
         this.boxView = boxView;
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseDragged(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

   }

   // -- select cursor box:

   /**
    * Extension of CursorBox which handles a column selection.
    */
   private class SelectColumnCursorBox extends CursorBox {

      public boolean isTop = false;
      private TableMatrix.Column selectedColumn = null;

      public SelectColumnCursorBox(InputHandler inputHandler, int x, int y, int width, int height, boolean top, Cursor cursor) {
         super(inputHandler, x, y, width, height, cursor);
         isTop = top;
      }

      public void mousePressed(MouseEvent e) {
         int xpos = getComponent().normalize(e.getX());
         TableData td = TableEditor.this.getBoxView().getTableData();
         selectedColumn = td.getColumnForPosition(xpos);
         if (selectedColumn != null) {
            // Pressing selects the single column under the pointer; dragging extends from this
            // anchor.
            BoundaryContainer[] sel = getComponent().getViewRoot().getCaretToolkit().getColumnSelection(td, selectedColumn, selectedColumn);
            if (sel != null)
               getCaret().select(sel);
         }
      }

      public void mouseDragged(MouseEvent e) {
         int xpos = getComponent().normalize(e.getX());
         TableData td = TableEditor.this.getBoxView().getTableData();
         TableMatrix.Column col = td.getColumnForPosition(xpos);

         // The selection is extended only when both the anchor and the current column are known,
         // so a drag over a gap keeps the last selection.
         if ((selectedColumn != null) && (col != null)) {
            BoundaryContainer[] sel = getComponent().getViewRoot().getCaretToolkit().getColumnSelection(td, selectedColumn, col);
            if (sel != null) {
               getCaret().select(sel);
            }
         }
      }

      public void mouseReleased(MouseEvent e) {
         selectedColumn = null;
      }

   }

   /**
    * Extension of CursorBox which handles a row selection.
    */
   private class SelectRowCursorBox extends CursorBox {

      public boolean isLeft = false;
      private TableRowBoxView selectedRow = null;

      public SelectRowCursorBox(InputHandler inputHandler, int x, int y, int width, int height, boolean left, Cursor cursor) {
         super(inputHandler, x, y, width, height, cursor);
         isLeft = left;
      }

      public void mousePressed(MouseEvent e) {
         int ypos = getComponent().normalize(e.getY());
         selectedRow = TableEditor.this.getBoxView().getTableData().getRowForPosition(ypos);
         if (selectedRow != null) {
            BoundaryContainer sel = getComponent().getViewRoot().getCaretToolkit().getRowSelection(selectedRow, selectedRow);
            if (sel != null)
               getCaret().select(sel);
         }
      }

      public void mouseDragged(MouseEvent e) {
         int ypos = getComponent().normalize(e.getY());
         TableData td = TableEditor.this.getBoxView().getTableData();
         TableRowBoxView row = td.getRowForPosition(ypos);

         // The selection is extended only when both the anchor and the current row are known.
         if ((selectedRow != null) && (row != null)) {
            BoundaryContainer sel = getComponent().getViewRoot().getCaretToolkit().getRowSelection(selectedRow, row);
            if (sel != null) {
               getCaret().select(sel);
            }
         }
      }

      public void mouseReleased(MouseEvent e) {
         selectedRow = null;
      }

   }

   /**
    * Extension of CursorBox which handles a column resize.
    */
   private class ResizeColumnCursorBox extends ResizeTableElementCursorBox {

      public ResizeColumnCursorBox(InputHandler inputHandler, int x, int y,
                                   int width, int height, BoxView boxView,
                                   Cursor cursor, int columnIndex) {
         super(inputHandler, x, y, width, height, boxView, cursor);
         setIndexColumn(columnIndex);
         // A semi-transparent yellow marks column resize feedback.
         setColor(new Color(0.9f, 0.9f, 0.0f, 0.5f));
      }

      protected void updateInternal(int dx, int dy) {
         updateX(dx, tableConfig);
      }

      protected void mousePressedInternal(MouseEvent e) {
         // Column widths are captured on press, before any updateX call adjusts them by the drag
         // delta.
         computeColumnWidths(tableConfig);
      }

   }

   /**
    * Extension of CursorBox which handles a row resize.
    */
   private class ResizeRowCursorBox extends ResizeTableElementCursorBox {

      public ResizeRowCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor, int rowIndex) {
         super(inputHandler, x, y, width, height, boxView, cursor);
         setIndexRow(rowIndex);
      }

      protected void updateInternal(int dx, int dy) {
         updateY(dy, tableConfig);
      }

      protected void mousePressedInternal(MouseEvent e) {
         computeRowHeights(tableConfig);
      }

   }

   /**
    * Extension of CursorBox which handles a resize of the table at the bottom
    * left corner.
    */
   private class ResizeTableBottomLeft extends ResizeTableElementCursorBox {

      public ResizeTableBottomLeft(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor, int rowIndex, int columnIndex) {
         // The box is shifted left by one width and doubled in size, so it reaches outside the
         // table's bottom-left corner.
         super(inputHandler, x - width, y, width * 2, height * 2, boxView, cursor);
         setIndexRow(rowIndex);
         setIndexColumn(columnIndex);
      }

      protected void updateInternal(int dx, int dy) {
         // Bottom:
         resizeTableBottom(getNode(), getEditorKit(), getTableHeight(), dy);
         // Left:
         resizeTableLeft(getNode(), getEditorKit(), getTableWidth(), dx, getTableMarginLeft(), getTableMarginRight());
      }

      protected void mousePressedInternal(MouseEvent e) {
         // Both dimensions are captured on press because the corner changes height and width
         // together.
         computeRowHeights(tableConfig);
         computeColumnWidths(tableConfig);
      }
   }

   /**
    * Extension of CursorBox which handles a resize of the table at the bottom
    * right corner.
    */
   private class ResizeTableBottomRight extends ResizeTableElementCursorBox {
      public ResizeTableBottomRight(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor, int rowIndex, int columnIndex) {
         // The box is doubled in size and extends right and down from the bottom-right corner.
         super(inputHandler, x, y, width * 2, height * 2, boxView, cursor);
         setIndexRow(rowIndex);
         setIndexColumn(columnIndex);
      }

      protected void updateInternal(int dx, int dy) {
         // Bottom:
         resizeTableBottom(getNode(), getEditorKit(), getTableHeight(), dy);

         // Right:
         resizeTableRight(getNode(), getEditorKit(), getTableWidth(), dx, getTableMarginLeft(), getTableMarginRight());
      }

      protected void mousePressedInternal(MouseEvent e) {
         computeRowHeights(tableConfig);
         computeColumnWidths(tableConfig);
      }
   }

   /**
    * Extension of CursorBox which handles a resize of the table at the right border.
    */
   private class ResizeTableRight extends ResizeTableCursorBox {

      public ResizeTableRight(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor) {
         super(inputHandler, x, y, width, height, boxView, cursor);
         setColor(new Color(0, .9f, 0, .5f));
      }

      protected void updateInternal(int dx, int dy) {
         resizeTableRight(getNode(), getEditorKit(), getTableWidth(), dx, getTableMarginLeft(), getTableMarginRight());
      }
   }

   /**
    * Extension of CursorBox which handles a resize of the table at the left border.
    */
   private class ResizeTableLeft extends ResizeTableCursorBox {

      public ResizeTableLeft(InputHandler inputHandler, int x, int y, int width, int height, BoxView boxView, Cursor cursor) {
         super(inputHandler, x, y, width, height, boxView, cursor);
         setColor(new Color(0, .9f, 0, .5f));
      }

      protected void updateInternal(int dx, int dy) {
         resizeTableLeft(getNode(), getEditorKit(), getTableWidth(), dx, getTableMarginLeft(), getTableMarginRight());
      }
   }

}
