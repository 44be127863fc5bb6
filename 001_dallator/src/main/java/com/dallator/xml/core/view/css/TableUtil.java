/*
 * Anonymous boxes around children that do not fit the formatter of their parent: runs of inline
 * content in a block get an anonymous block, table parts outside a table get an anonymous table,
 * and the parts of a table that skip a level (rows in a table, cells in a row group, content in
 * a row) get the anonymous row group, row or cell they lack.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.ViewException;

final class TableUtil {

  private TableUtil() {
  }

  /**
   * True for a box that stands directly in a table, row group or row without being a table part
   * itself; the formatter of its parent wraps it into the part it lacks.
   */
  static boolean isInTable(final ComputedStyle view) {
    final BoxView parent = view.getParent();
    if (parent == null || view.requiresTable()) {
      return false;
    }
    return parent.requiresTable() && !parent.isTableCell() || parent instanceof TableBox && !view.isTableCaption();
  }

  /**
   * Wraps the children from first to last into one anonymous box of the kind the view's
   * formatter expects, and returns it; captions of a table are left as they are.
   */
  static BoxView wrapChildren(final ComputedStyle view, final BoxView first, final BoxView last) throws ViewException {
    final BoxFormatter formatter = view.getFormatter();
    final ComputedStyle wrapper;
    if (formatter.isTableFormatter()) {
      boolean captionsOnly = true;
      for (BoxView b = first; b != null; b = b.getNextSibling()) {
        captionsOnly &= b.isTableCaption();
        if (b == last) {
          break;
        }
      }
      if (captionsOnly) {
        return last;
      }
      wrapper = new TableRowGroupBoxView(view);
    } else if (formatter.isTableRowGroupFormatter()) {
      wrapper = new TableRowBoxView(view);
    } else if (formatter.isTableRowFormatter()) {
      wrapper = new TableCellBoxView(view);
    } else if (first.requiresTable() && !view.requiresTable()) {
      wrapper = new TableBox(view);
    } else {
      wrapper = new BlockBox(view);
    }
    view.insertBefore(wrapper, first);
    wrapper.appendChildren(first, last);
    wrapper.updateBoxStyle();
    wrapper.formatter = view.context.getFormatterFactory().createFormatter(wrapper);
    wrapper.formatter.layoutFormatter();
    return wrapper;
  }

  /**
   * Gives a child made without a formatter its formatter; returns the child the walk goes on
   * from.
   */
  static BoxView fixupChild(final BoxFormatter containingFormatter, final BoxView child) {
    if (child.getFormatter() == null && child instanceof ComputedStyle) {
      final ComputedStyle style = (ComputedStyle) child;
      style.formatter = containingFormatter.view.context.getFormatterFactory().createFormatter(style);
    }
    return child;
  }
}
