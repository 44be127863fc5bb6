/*
 * The box of a table (display table or inline-table). Its table formatter builds the grid of
 * rows and cells, sizes the columns and stacks captions and row groups; the spacing between cells
 * comes from border-spacing, or is 0 for collapsed borders.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.boxData.TableData;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValueList;

public class TableBox extends BlockBox {

  int horizontalSpacing;
  int verticalSpacing;
  private TableData tableData;

  public TableBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  /**
   * An anonymous table around table parts that stand outside a table.
   */
  public TableBox(final BoxView parent) {
    super(parent);
  }

  void updateBoxStyle() {
    super.updateBoxStyle();
    horizontalSpacing = 0;
    verticalSpacing = 0;
    if (getCSSNumericalStringValue(CSS_BORDER_COLLAPSE) != CSS_COLLAPSE) {
      final CSSValueImpl value = getComputedValue(CSS_BORDER_SPACING);
      if (value != null) {
        final int resolution = context.getCssPixelResolutionValue();
        final float factor = context.getPixelConversionFactor();
        if (value instanceof CSSValueList && ((CSSValueList) value).getLength() > 1) {
          horizontalSpacing = new LengthProperty((CSSValueImpl) ((CSSValueList) value).item(0), resolution, factor).pixel;
          verticalSpacing = new LengthProperty((CSSValueImpl) ((CSSValueList) value).item(1), resolution, factor).pixel;
        } else {
          horizontalSpacing = verticalSpacing = new LengthProperty(value, resolution, factor).pixel;
        }
      }
    }
  }

  /**
   * The data of this table for the editor's table tools (rows, columns, cells by position).
   */
  public TableData getTableData() {
    if (tableData == null) {
      tableData = new TableData(this);
    }
    return tableData;
  }

  public int getBorderSpacingHorizontal() {
    return horizontalSpacing;
  }

  public int getBorderSpacingVertical() {
    return verticalSpacing;
  }

  /**
   * The number of columns of the last layout.
   */
  public int getColumnCount() {
    return formatter instanceof TableFormatter ? ((TableFormatter) formatter).columnX.length : 0;
  }

  /**
   * The left edge of the column, relative to the table's content origin.
   */
  public int getColumnLeft(final int column) {
    return ((TableFormatter) formatter).columnX[column];
  }

  public int getColumnWidth(final int column) {
    return ((TableFormatter) formatter).columnWidth[column];
  }

  /**
   * The x of the line between column i - 1 and column i (the middle of the spacing between them;
   * for 0 and the column count the table's outer spacing), relative to the table's border box.
   */
  public int getColumnBoundary(final int i) {
    final int count = getColumnCount();
    if (count == 0) {
      return edges.left.total;
    }
    if (i >= count) {
      return edges.left.total + getColumnLeft(count - 1) + getColumnWidth(count - 1) + horizontalSpacing / 2;
    }
    return edges.left.total + getColumnLeft(Math.max(0, i)) - (horizontalSpacing + 1) / 2;
  }

  /**
   * The column under the absolute x (spacing belongs to the column right of it), or -1.
   */
  public int getColumnAt(final int x) {
    final int left = getBorderRectangle().x;
    for (int i = 0; i < getColumnCount(); i++) {
      if (x >= left + getColumnBoundary(i) && x < left + getColumnBoundary(i + 1)) {
        return i;
      }
    }
    return -1;
  }

  boolean isShrinkToFit() {
    return true;
  }

  /**
   * The first and last body row group, in tree order.
   */
  final TableRowGroupBox getFirstBody() {
    for (BoxView child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.isTableRowGroup() && ((TableRowGroupBox) child).isBody()) {
        return (TableRowGroupBox) child;
      }
    }
    return null;
  }

  final TableRowGroupBox getLastBody() {
    for (BoxView child = getLastChild(); child != null; child = child.getPreviousSibling()) {
      if (child.isTableRowGroup() && ((TableRowGroupBox) child).isBody()) {
        return (TableRowGroupBox) child;
      }
    }
    return null;
  }
}
