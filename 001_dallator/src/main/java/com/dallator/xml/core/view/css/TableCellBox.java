/*
 * A table cell. Its column and row span come from the colspan and rowspan attributes; its width
 * is given by the columns it spans and its height is stretched to its rows.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableCellBox extends BlockBox {

  /**
   * The first grid column and row of the cell, set by the table formatter.
   */
  int column;
  int row;
  private int columnSpan = 1;
  private int rowSpan = 1;

  public TableCellBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableCellBox(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return TABLE_CELL_BOX_VIEW_TYPE;
  }

  public boolean requiresTable() {
    return true;
  }

  public boolean isTableCellBoxView() {
    return true;
  }

  boolean isShrinkToFit() {
    return false;
  }

  /**
   * A cell is as wide as the columns it spans; its own width was taken into account when the
   * columns were sized.
   */
  int computeContentWidth(final int availWidth) {
    return Math.max(0, availWidth - margin.horizontal() - edges.left.total - edges.right.total);
  }

  public int getColumnSpan() {
    return columnSpan;
  }

  public int getRowSpan() {
    return rowSpan;
  }

  void updateBoxStyle() {
    super.updateBoxStyle();
    readSpans();
  }

  /**
   * While the view root shows the table grid, a thin grey line frames the cell, so the cells of a
   * table without borders can be seen.
   */
  void paintBackgroundAndBorder(final Graphics2D g) {
    super.paintBackgroundAndBorder(g);
    if (context.getShowTableGrid().getBooleanValue()) {
      final Rectangle r = getBorderRectangle();
      g.setColor(Color.lightGray);
      g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }
  }

  /**
   * Reads the colspan and rowspan attributes of the cell (1 when absent or invalid).
   */
  final void readSpans() {
    columnSpan = span("colspan");
    rowSpan = span("rowspan");
  }

  private int span(final String attribute) {
    final Node node = getNode();
    if (node instanceof Element) {
      try {
        return Math.max(1, Integer.parseInt(((Element) node).getAttribute(attribute).trim()));
      } catch (NumberFormatException e) {
        return 1;
      }
    }
    return 1;
  }

  public int getColumnIndex() {
    return column;
  }

  public int getRowIndex() {
    return row;
  }

  /**
   * Stretches the cell to the height of its rows and moves its content to the cell's vertical
   * alignment.
   */
  final void stretchTo(final int newHeight) {
    if (newHeight > height) {
      final int extra = newHeight - height;
      final short align = getCSSNumericalStringValue(CSS_VERTICAL_ALIGN);
      if (align == CSS_MIDDLE) {
        formatter.setRelativePosition(0, extra / 2);
      } else if (align == CSS_BOTTOM_NUM) {
        formatter.setRelativePosition(0, extra);
      }
      height = newHeight;
    }
  }
}
