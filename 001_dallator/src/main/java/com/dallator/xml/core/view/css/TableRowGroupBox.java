/*
 * A group of table rows: thead, tbody, tfoot, or the anonymous group the table formatter puts
 * around rows that are direct children of a table.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public class TableRowGroupBox extends BlockBox {

  public TableRowGroupBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  public TableRowGroupBox(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return TABLE_ROW_GROUP_BOX_VIEW_TYPE;
  }

  public boolean requiresTable() {
    return true;
  }

  public boolean isTableRowGroupBoxView() {
    return true;
  }

  final boolean isHeader() {
    return displayValue == CSS_TABLE_HEADER_GROUP;
  }

  final boolean isFooter() {
    return displayValue == CSS_TABLE_FOOTER_GROUP;
  }

  final boolean isBody() {
    return !isHeader() && !isFooter();
  }

  final TableBox getTable() {
    return getTableBox();
  }

  /**
   * The table this group belongs to.
   */
  final TableBox getTableBox() {
    for (BoxView box = getParent(); box != null; box = box.getParent()) {
      if (box instanceof TableBox) {
        return (TableBox) box;
      }
    }
    return null;
  }

  void updateBoxStyle() {
    super.updateBoxStyle();
    margin.setPixel(0);
    padding.setPixel(0);
  }
}
