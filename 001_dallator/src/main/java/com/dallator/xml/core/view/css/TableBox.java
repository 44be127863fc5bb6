/*
 * The box of a table (display table or inline-table). Its table formatter builds the grid of
 * rows and cells, sizes the columns and stacks captions and row groups; the spacing between cells
 * comes from border-spacing, or is 0 for collapsed borders.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValueList;

public class TableBox extends BlockBox {

  int horizontalSpacing;
  int verticalSpacing;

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
