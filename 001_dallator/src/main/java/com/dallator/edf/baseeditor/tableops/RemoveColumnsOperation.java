package com.dallator.edf.baseeditor.tableops;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.tables.TableConfig;
import com.dallator.edf.tables.TableToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Removes the properties (attributes) of the cells of the current column, the column of the first
 * selected cell (or the cell at the caret), as one edit. The span attributes stay, so the table
 * keeps its shape.
 */
public class RemoveColumnsOperation extends EditOperation {

  public RemoveColumnsOperation(XMLEditorKit editorKit) {
    super(editorKit, "Remove Column Cell Properties"); //$NON-NLS-1$
  }

  @Override
  public void performEditOperation() {
    TableToolkit tableToolkit = getEditorKit().getTableToolkit();
    ElementList cells = tableToolkit.getCells();
    if (cells == null || cells.getSize() == 0) {
      return;
    }
    List column = tableToolkit.getColumnForCell((Node) cells.getElementAt(0));
    if (column == null) {
      return;
    }
    for (int i = 0; i < column.size(); i++) {
      Node cell = (Node) column.get(i);
      if (cell != null) {
        removeCellAttributes(getEditorKit(), cell);
      }
    }
  }

  /**
   * Removes the attributes of the cell but its row and column span.
   */
  static void removeCellAttributes(XMLEditorKit editorKit, Node cell) {
    TableConfig config = editorKit.getTableConfig();
    String rowSpan = config.getDefaultRowSpanAttribute();
    String columnSpan = config.getDefaultColumnSpanAttribute();
    NamedNodeMap attributes = cell.getAttributes();
    List names = new ArrayList();
    for (int i = 0; i < attributes.getLength(); i++) {
      String name = ((Attr) attributes.item(i)).getName();
      if (!name.equalsIgnoreCase(rowSpan) && !name.equalsIgnoreCase(columnSpan)) {
        names.add(name);
      }
    }
    for (int i = 0; i < names.size(); i++) {
      ((Element) cell).removeAttribute((String) names.get(i));
    }
  }
}
