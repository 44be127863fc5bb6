package com.dallator.edf.baseeditor.tableops;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.tables.TableToolkit;

import org.w3c.dom.Node;

/**
 * Removes the properties (attributes) of the cells of the current row, the row of the first
 * selected cell (or the cell at the caret), as one edit. The span attributes stay, so the table
 * keeps its shape.
 */
public class RemoveRowsOperation extends EditOperation {

  public RemoveRowsOperation(XMLEditorKit editorKit) {
    super(editorKit, "Remove Row Cell Properties"); //$NON-NLS-1$
  }

  @Override
  public void performEditOperation() {
    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    ElementList cells = tableToolkit.getCells();
    if (cells == null || cells.getSize() == 0) {
      return;
    }
    Node row = tableToolkit.getRowForCell((Node) cells.getElementAt(0));
    if (row == null) {
      return;
    }
    for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNextSibling()) {
      if (tableToolkit.isTableCell(cell)) {
        RemoveColumnsOperation.removeCellAttributes(getEditorKit(), cell);
      }
    }
  }
}
