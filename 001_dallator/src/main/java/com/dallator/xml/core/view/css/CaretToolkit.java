/*
 * Caret positions and selections the editor asks the view for that are not tied to a mouse point:
 * the first or last box of a page that can hold the caret (text or replaced content), the caret
 * before and after an inline box, and the selection of table columns and rows.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomUtils;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

public class CaretToolkit {

  /**
   * The first (before) or last in-flow inline box of the subtree that shows text or replaced
   * content, or null.
   */
  public InlineBoxView getInlineBox(final BoxView subtree, final boolean before) {
    if (subtree == null) {
      return null;
    }
    if (subtree instanceof InlineBoxView && subtree.isNormalFlow()
        && (subtree.isContentText() || subtree.isContentReplacedElementContent())) {
      return (InlineBoxView) subtree;
    }
    for (BoxView child = before ? subtree.getFirstChild() : subtree.getLastChild(); child != null;
        child = before ? child.getNextSibling() : child.getPreviousSibling()) {
      final InlineBoxView found = getInlineBox(child, before);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The caret before the content of the box.
   */
  public BoxViewBoundary getStartCaret(final InlineBoxView box) {
    return box.getStartBoundary();
  }

  /**
   * The caret after the content of the box.
   */
  public BoxViewBoundary getEndCaret(final InlineBoxView box) {
    return box.getEndBoundary();
  }

  /**
   * The selection of the table columns from one to the other (in either order): one range per
   * cell that stands in them, each selecting the cell's element; null when there is none.
   */
  public BoundaryContainer[] getColumnSelection(final TableData table, final TableMatrix.Column from,
      final TableMatrix.Column to) {
    final int first = Math.min(from.getColumnNumber(), to.getColumnNumber());
    final int last = Math.max(from.getColumnNumber(), to.getColumnNumber());
    final Set cells = new LinkedHashSet();
    final TableMatrix matrix = table.getMatrix();
    for (int row = 0; row < matrix.getRowCount(); row++) {
      final List rowCells = table.getRowCellsList(row);
      for (int column = first; rowCells != null && column <= last && column < rowCells.size(); column++) {
        final TableCellBoxView cell = (TableCellBoxView) rowCells.get(column);
        if (cell != null && cell.getNode() != null) {
          cells.add(cell.getNode());
        }
      }
    }
    if (cells.isEmpty()) {
      return null;
    }
    final BoundaryContainer[] result = new BoundaryContainer[cells.size()];
    int i = 0;
    for (final Iterator iterator = cells.iterator(); iterator.hasNext(); i++) {
      result[i] = new BoundaryContainer((Node) iterator.next());
    }
    return result;
  }

  /**
   * The selection of the table rows from one to the other (in either order): from before the
   * first row's element to after the last one's; null for rows without elements.
   */
  public BoundaryContainer getRowSelection(final TableRowBoxView from, final TableRowBoxView to) {
    final TableRowBoxView first = from.getRowNumber() <= to.getRowNumber() ? from : to;
    final TableRowBoxView last = first == from ? to : from;
    final Node start = first.getNode();
    final Node end = last.getNode();
    if (start == null || end == null || start.getParentNode() == null || end.getParentNode() == null) {
      return null;
    }
    return new BoundaryContainer(start.getParentNode(), DomUtils.indexOf(start), end.getParentNode(),
        DomUtils.indexOf(end) + 1);
  }
}
