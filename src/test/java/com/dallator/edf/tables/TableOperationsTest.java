/*
 * Builds each table from a body fragment in the XHTML fixture and sets a caret or selection inside
 * a cell. Each test then drives the table toolkit, a cell merge, an insertion or a named editor
 * action, and compares the serialized body or the table matrix with what the operation must leave.
 * Cells are picked by their order among all td elements of the document, so an index counts across
 * rows and tables.
 */
package com.dallator.edf.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Rows inserted and cells merged keep the table rectangular.
 */
class TableOperationsTest {

  /** The new cell is a content-less clone of the first cell of the row: its content stays anonymous like B's. */
  @Test
  void rowInsertedBelowARowWithinARowSpanWidensTheSpan() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td rowspan=\"2\">A</td><td>B</td></tr><tr><td>C</td></tr></tbody></table>");
    // The caret is in B, which shares its row with A, and with false the new row goes below that
    // row. A's span then covers the new row, so its rowspan grows from 2 to 3 and the new row
    // needs a cell only for the second column.
    f.kit.getTableToolkit().addTableRow(false, new BoundaryPoint(f.element("td", 1).getFirstChild(), 0));
    assertEquals("<table><tbody><tr><td rowspan=\"3\">A</td><td>B</td></tr><tr><td>\u00a0</td></tr>"
        + "<tr><td>C</td></tr></tbody></table>", f.body());
  }

  @Test
  void rowInsertedAfterTheLastRowHasACellForEachColumn() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td colspan=\"2\">A</td></tr><tr><td>B</td><td>C</td></tr></tbody></table>");
    // The caret is in C, in the last row. The colspan of 2 makes the table two columns wide, so
    // the added row, index 2, must hold two cells.
    f.kit.getTableToolkit().addTableRow(false, new BoundaryPoint(f.element("td", 2).getFirstChild(), 0));
    TableMatrix matrix = new TableMatrix(f.kit.getTableToolkit(), f.element("table", 0));
    assertEquals(3, matrix.getRowCount());
    assertEquals(2, matrix.getCellsOfRow(2).size());
  }

  @Test
  void twoCellsMergeIntoOneSpanningBothColumns() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td>A</td><td>B</td></tr><tr><td>C</td><td>D</td></tr></tbody></table>");
    Node a = f.element("td", 0);
    Node b = f.element("td", 1);
    TableCellMerge merge = new TableCellMerge(f.kit);
    // Each block is a whole cell. With anonymous first block wrapping on, A's bare text gets a
    // paragraph like B's, and the merged cell takes colspan 2 while the second row is left alone.
    merge.setBlocks(new BoundaryContainer[] {new BoundaryContainer(a), new BoundaryContainer(b)});
    merge.setWrapAnonymousFirstBlockEnabled(true);
    merge.perform();
    assertTrue(merge.isMergePerformed());
    assertEquals("<table><tbody><tr><td colspan=\"2\"><p>A</p><p>B</p></td></tr><tr><td>C</td><td>D</td></tr></tbody></table>", f.body());
  }

  /** Each pasted cell fills the next cell of the row, past all the slots of a spanning one. */
  @Test
  void cellsPastedIntoARowWithASpanningCellFillOneCellEach() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td colspan=\"2\">A</td><td>B</td></tr></tbody></table>");
    // X lands in A and Y in B: A covers two column slots but takes only one pasted cell.
    paste(f, f.element("td", 0), "X", "Y");
    assertEquals("<table><tbody><tr><td colspan=\"2\">X</td><td>Y</td></tr></tbody></table>", f.body());
    // A row that has no cell of its own in a column before a cell spanning down into it.
    f = new XHTMLFixture("<table><tbody><tr><td>C</td><td>D</td><td rowspan=\"2\">B</td></tr><tr><td>A</td></tr></tbody></table>");
    // Index 3 is A, the only cell of the second row. The single pasted cell replaces its text, and
    // neither the empty middle column nor B's span gets a new cell.
    paste(f, f.element("td", 3), "X");
    assertEquals("<table><tbody><tr><td>C</td><td>D</td><td rowspan=\"2\">B</td></tr><tr><td>X</td></tr></tbody></table>", f.body());
  }

  /**
   * Wraps each text in its own XHTML td inside one fragment, in argument order. It then inserts
   * the fragment with table compose type 1 at offset 0 of the given cell's first child, so the
   * cell must have a child node.
   */
  private static void paste(XHTMLFixture f, Node cell, String... texts) {
    org.w3c.dom.DocumentFragment cells = f.document.createDocumentFragment();
    for (String text : texts) {
      Node td = f.document.createElementNS("http://www.w3.org/1999/xhtml", "td");
      td.appendChild(f.document.createTextNode(text));
      cells.appendChild(td);
    }
    com.dallator.edf.editop.Insertion insertion = new com.dallator.edf.editop.Insertion(f.kit);
    insertion.setTableComposeType(1);
    insertion.setPosition(new BoundaryPoint(cell.getFirstChild(), 0));
    insertion.setNode(cells);
    insertion.performEditOperation();
  }

  @Test
  void deletingSelectedTablesSkipsOnlyTheRestrictedLastOne() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td>A</td></tr></tbody></table><p>P</p>"
        + "<table style=\"-ro-editable: no-deletion\"><tbody><tr><td>B</td></tr></tbody></table>");
    // The selection runs from A in the first table to B in the second, so both tables are
    // selected. Only the one styled no-deletion survives, and the paragraph between them stays.
    f.kit.getCaret().select(f.element("td", 0).getFirstChild(), 0, f.element("td", 1).getFirstChild(), 1);
    f.kit.getAction("delete-table").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "delete-table"));
    assertEquals("<p>P</p><table style=\"-ro-editable: no-deletion\"><tbody><tr><td>B</td></tr></tbody></table>", f.body());
  }

  @Test
  void cellsOfASelectionAreCollectedAsNodes() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td>A</td><td>B</td><td>C</td></tr></tbody></table>");
    f.kit.getCaret().select(f.element("td", 0).getFirstChild(), 0, f.element("td", 1).getFirstChild(), 1);
    // Selecting from A into B yields exactly those two cell elements in document order; C lies
    // outside the selection and is left out.
    assertEquals(java.util.Arrays.asList(f.element("td", 0), f.element("td", 1)), f.kit.getTableToolkit().getCellsByCaret());
  }

  @Test
  void returnAtTheEndOfACellAddsAParagraphInTheCell() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td>A</td></tr></tbody></table>");
    // Offset 1 lies after the single character of "A", at the end of the cell. The break wraps the
    // old text in a paragraph and adds a second paragraph holding a no-break space.
    f.kit.getCaret().move(f.element("td", 0).getFirstChild(), 1);
    f.kit.getAction("insert-paragraph-break").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "insert-paragraph-break"));
    assertEquals("<table><tbody><tr><td><p>A</p><p>\u00a0</p></td></tr></tbody></table>", f.body());
  }

  @Test
  void tabInTheLastCellAddsARowAndTypesIntoItsFirstCell() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td>A</td><td>B</td></tr></tbody></table>");
    f.kit.getCaret().move(f.element("td", 1).getFirstChild(), 1);
    f.kit.getAction("tab-key").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "tab-key"));
    // The action command carries the typed text. It goes into the first cell of the row that tab
    // added, while the second new cell keeps a no-break space.
    f.kit.getAction("default-key-typed").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "x"));
    assertEquals("<table><tbody><tr><td>A</td><td>B</td></tr><tr><td>x</td><td>\u00a0</td></tr></tbody></table>", f.body());
  }

  @Test
  void splitTableWithACaptionRepeatsTheHeaderInTheSecondTable() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><caption>C</caption><thead><tr><td>H</td></tr></thead>"
        + "<tbody><tr><td>A</td></tr><tr><td>B</td></tr></tbody></table>");
    // Index 2 is B, the second body row, where the table is split; the serialized body serves as
    // the failure message.
    f.kit.getCaret().move(f.element("td", 2).getFirstChild(), 0);
    f.kit.getAction("split-table").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "split-table"));
    assertEquals(2, f.document.getElementsByTagName("thead").getLength(), f.body());
  }

  @Test
  void deletedRowPassesItsSpanningCellsToTheNextRowInColumnOrder() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td rowspan=\"2\">A</td><td rowspan=\"2\">B</td><td>C</td></tr>"
        + "<tr><td>D</td></tr></tbody></table>");
    // Index 2 is C. A and B both span into the next row, so deleting the row moves them there,
    // ahead of D in column order, with their rowspan attributes gone.
    f.kit.getCaret().move(f.element("td", 2).getFirstChild(), 0);
    f.kit.getAction("delete-row").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "delete-row"));
    assertEquals("<table><tbody><tr><td>A</td><td>B</td><td>D</td></tr></tbody></table>", f.body());
  }

  /** The span is cut at the split row: the part below starts in the first row of the second table. */
  @Test
  void splitTableBelowARowSpanningCellEndsTheSpanInTheFirstTable() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<table><tbody><tr><td rowspan=\"3\">X</td><td>a</td></tr><tr><td>b</td></tr>"
        + "<tr><td>c</td></tr></tbody></table>");
    // Index 3 is c, the third row. X spans all three rows, so it keeps two of them in the first
    // table, and the second table gets a no-break space cell in X's column.
    f.kit.getCaret().move(f.element("td", 3).getFirstChild(), 0);
    f.kit.getAction("split-table").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "split-table"));
    assertEquals("<table><tbody><tr><td rowspan=\"2\">X</td><td>a</td></tr><tr><td>b</td></tr></tbody></table>"
        + "<table><tbody><tr><td>\u00a0</td><td>c</td></tr></tbody></table>", f.body());
  }
}
