/*
 * Tests BoundaryContainer, a Range implementation, together with RangeToolkit's comparisons,
 * RangeMergingList, RangeSet and SectionList. Documents come from BoundaryPointTest.parse and are
 * printed with the xml helper, so the asserts compare markup before and after each range
 * operation. The section test pairs start and end marker elements by id and follows the list
 * through a removal in the DOM.
 */
package com.dallator.util.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

/**
 * Ranges: contents operations, fragments, comparisons, merging and sections.
 */
class RangeTest {

  /**
   * An identity transformer with the XML declaration omitted prints a node or fragment as bare
   * markup, for comparison as a string.
   */
  private static String xml(Node node) throws Exception {
    javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
    java.io.StringWriter out = new java.io.StringWriter();
    t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(out));
    return out.toString();
  }

  @Test
  void extractsClonesAndDeletesPartlySelectedContent() throws Exception {
    Document doc = BoundaryPointTest.parse("<r><p>abc<b>de</b></p><p>fg</p></r>");
    Element r = doc.getDocumentElement();
    Node de = r.getFirstChild().getLastChild().getFirstChild();
    Node fg = r.getLastChild().getFirstChild();
    // The range runs from offset 1 in "de" to offset 1 in "fg": it starts inside b in the first p
    // and ends inside the second p, so both paragraphs are only partly selected.
    BoundaryContainer range = new BoundaryContainer(de, 1, fg, 1);

    // The test expects partly selected ancestors to be copied as shallow clones holding only the
    // selected part, while the document stays unchanged.
    DocumentFragment copy = range.cloneContents();
    assertEquals("<p><b>e</b></p><p>f</p>", xml(copy));
    assertEquals("<r><p>abc<b>de</b></p><p>fg</p></r>", xml(r));

    // extractContents moves the same content out. The unselected rest stays in the partly selected
    // nodes, and the range collapses to (r, 1), between the paragraphs, so toString is empty.
    DocumentFragment cut = range.extractContents();
    assertEquals("<p><b>e</b></p><p>f</p>", xml(cut));
    assertEquals("<r><p>abc<b>d</b></p><p>g</p></r>", xml(r));
    assertTrue(range.getCollapsed());
    assertSame(r, range.getStartContainer());
    assertEquals(1, range.getStartOffset());
    assertEquals("", range.toString());
  }

  @Test
  void insertsAndSurroundsAtTheStart() throws Exception {
    Document doc = BoundaryPointTest.parse("<r>abcd</r>");
    Element r = doc.getDocumentElement();
    BoundaryContainer range = new BoundaryContainer(r.getFirstChild(), 1, r.getFirstChild(), 3);
    // Wrapping offsets 1–3 of "abcd" splits the text around "bc" inside i; the range then selects
    // exactly i, which getSingleNodeFragmentNode reports.
    range.surroundContents(doc.createElement("i"));
    assertEquals("<r>a<i>bc</i>d</r>", xml(r));
    assertSame(r.getChildNodes().item(1), range.getSingleNodeFragmentNode());

    BoundaryContainer caret = new BoundaryContainer(r.getFirstChild(), 1, r.getFirstChild(), 1);
    // Inserting at the collapsed caret puts x at the caret and the range grows to cover it, so it
    // is no longer collapsed and x is the node just before its end.
    caret.insertNode(doc.createElement("x"));
    assertEquals("<r>a<x/><i>bc</i>d</r>", xml(r));
    assertFalse(caret.getCollapsed());
    assertEquals("x", caret.getFirstNodeBeforeEnd().getNodeName());

    // This range runs from r's first text into the text inside i, so it cuts i partway, and
    // surrounding it throws RangeException.
    BoundaryContainer cutsElement = new BoundaryContainer(r.getFirstChild(), 0, r.getChildNodes().item(2).getFirstChild(), 1);
    assertThrows(RangeException.class, () -> cutsElement.surroundContents(doc.createElement("s")));
  }

  @Test
  void tellsFragmentsAndRelations() throws Exception {
    Document doc = BoundaryPointTest.parse("<r><a/><b>xyz</b><c/></r>");
    Element r = doc.getDocumentElement();
    Node b = r.getChildNodes().item(1);
    BoundaryContainer text = new BoundaryContainer(b.getFirstChild(), 1, b.getFirstChild(), 2);
    // Offsets 1–2 of "xyz" select "y"; a range within one text node selects no whole node, so
    // getSingleNodeFragmentNode gives null.
    assertEquals("y", RangeToolkit.getTextOrCDATAFragmentContent(text));
    assertNull(text.getSingleNodeFragmentNode());
    // new BoundaryContainer(b) selects b itself, while fromNodeContents(b) selects only its
    // children; each toolkit helper recognizes its own shape.
    assertSame(b, RangeToolkit.getSingleNodeFragmentNode(new BoundaryContainer(b)));
    assertSame(b, RangeToolkit.getNodeContentFragmentNode(BoundaryContainer.fromNodeContents(b)));

    Range all = BoundaryContainer.fromNodeContents(r);
    Range middle = new BoundaryContainer(b);
    // compareRanges(a, b) describes b relative to a: the text range is INSIDE all, and all
    // CONTAINS the text range.
    assertEquals(RangeToolkit.INSIDE, RangeToolkit.compareRanges(all, text));
    assertEquals(RangeToolkit.CONTAINS, RangeToolkit.compareRanges(text, all));
    // (r, 0)–(r, 1) selects a and shares all's start, so it is INSIDE_AT_BOUNDARY.
    assertEquals(RangeToolkit.INSIDE_AT_BOUNDARY, RangeToolkit.compareRanges(all, new BoundaryContainer(r, 0, r, 1)));
    // The range over a ends at (r, 1), exactly where middle begins, so middle is AFTER it and they
    // do not intersect; extending the end to (r, 2) overlaps b.
    assertEquals(RangeToolkit.AFTER, RangeToolkit.compareRanges(new BoundaryContainer(r, 0, r, 1), middle));
    assertFalse(RangeToolkit.intersects(new BoundaryContainer(r, 0, r, 1), middle));
    assertTrue(RangeToolkit.intersects(new BoundaryContainer(r, 0, r, 2), middle));
    // nodeRelated gives NODE_INSIDE_AT_BOUNDARY for a range that exactly selects b, RANGE_INSIDE
    // for one within b's text, UNRELATED for a range not touching a, and PARTIAL for one crossing
    // b's start but ending inside it.
    assertEquals(RangeToolkit.NODE_INSIDE_AT_BOUNDARY, RangeToolkit.nodeRelated(middle, b));
    assertEquals(RangeToolkit.RANGE_INSIDE, RangeToolkit.nodeRelated(text, b));
    assertEquals(RangeToolkit.UNRELATED, RangeToolkit.nodeRelated(text, r.getFirstChild()));
    assertEquals(RangeToolkit.PARTIAL, RangeToolkit.nodeRelated(new BoundaryContainer(r, 0, b.getFirstChild(), 1), b));
  }

  @Test
  void lockedRangeKeepsItsContentWhileSiblingsChange() throws Exception {
    Document doc = BoundaryPointTest.parse("<r><a/><b/><c/></r>");
    Element r = doc.getDocumentElement();
    BoundaryContainer block = new BoundaryContainer(r, 1, r, 2);
    // Locked, the range tracks b: n inserted before a moves the start from 1 to 2, and m lands
    // right at the end boundary yet stays outside, with the end moving from 2 to 3.
    block.lock(true);
    r.insertBefore(doc.createElement("n"), r.getFirstChild());
    r.insertBefore(doc.createElement("m"), r.getLastChild());
    assertEquals(2, block.getStartOffset());
    assertEquals(3, block.getEndOffset());
    assertEquals("b", block.getSingleNodeFragmentNode().getNodeName());
    block.unlock();
    assertEquals(3, block.getEndOffset());
  }

  @Test
  void mergesCutsAndCoversRanges() throws Exception {
    Document doc = BoundaryPointTest.parse("<r>0123456789</r>");
    Node t = doc.getDocumentElement().getFirstChild();
    RangeMergingList list = new RangeMergingList();
    // (1,3) and (3,4) touch and merge into (1,4); (5,8) stays apart, so the list holds two ranges
    // ordered by start.
    list.add(new BoundaryContainer(t, 5, t, 8));
    list.add(new BoundaryContainer(t, 1, t, 3));
    list.add(new BoundaryContainer(t, 3, t, 4));
    assertEquals(2, list.size());
    assertEquals(1, list.get(0).getStartOffset());
    assertEquals(4, list.get(0).getEndOffset());
    // Cutting (2,6) trims (1,4) to (1,2) and (5,8) to (6,8); neither disappears, so the size stays
    // 2.
    list.cut(new BoundaryContainer(t, 2, t, 6));
    assertEquals(2, list.size());
    assertEquals(2, list.get(0).getEndOffset());
    assertEquals(6, list.get(1).getStartOffset());

    // (0,4) and (4,9) together cover (2,8) across the join. Subtracting (3,5) breaks that cover
    // and leaves two ranges.
    RangeSet set = new RangeSet(new Range[] {new BoundaryContainer(t, 0, t, 4), new BoundaryContainer(t, 4, t, 9)});
    assertTrue(set.contains(t, 2, t, 8));
    set.sub(t, 3, t, 5);
    assertFalse(set.contains(t, 2, t, 8));
    assertEquals(2, set.toArray().length);
  }

  @Test
  void pairsSectionMarkersAndFindsSectionsByRelation() throws Exception {
    Document doc = BoundaryPointTest.parse("<r>a<s id='1'/>b<s id='2'/>c<e id='1'/>d<e id='2'/>f</r>");
    // s starts a section and e ends one, and getUID pairs markers by their id attribute, so s 1
    // pairs with e 1 although the two sections overlap.
    SectionConfig config = new SectionConfig() {
      public boolean isSectionStartNode(Node node) {
        return "s".equals(node.getNodeName());
      }

      public boolean isSectionEndNode(Node node) {
        return "e".equals(node.getNodeName());
      }

      public String getUID(Node marker) {
        return ((Element)marker).getAttribute("id");
      }
    };
    SectionList list = new SectionList();
    list.setSectionConfig(config);
    list.setDocument(doc);
    // r's children are a, s1, b, s2, c, e1, d, e2, f at indexes 0 to 8, so the first section runs
    // from item(1) to item(5).
    assertEquals(2, list.getSize());
    Section first = list.getSection(0);
    Element r = doc.getDocumentElement();
    assertSame(r.getChildNodes().item(1), first.getStartNode());
    assertSame(r.getChildNodes().item(5), first.getEndNode());
    assertSame(first, list.getSection(first.getEndNode()));

    // The text "d" lies only in the second section.
    Node d = r.getChildNodes().item(6);
    final java.util.List found = new java.util.ArrayList();
    // The collapsed range sits at d, between e1 and e2. The callback records each section it is
    // given and returns the negation of add, which is false, and only the second section is
    // recorded.
    list.iterate(new BoundaryContainer(d, 0, d, 0), section -> !found.add(section), false, RangeDescriptor.OUTSIDE_MAX, new RangeRelation(RangeRelation.AT_START, RangeRelation.AT_END, 0, 0));
    assertEquals(1, found.size());
    assertSame(list.getSection(1), found.get(0));

    // The range of the first section covers only what lies between its markers: from (r, 2) after
    // s1 to (r, 5) before e1.
    Range content = first.getRange(new BoundaryContainer(), false, false);
    assertEquals(2, content.getStartOffset());
    assertEquals(5, content.getEndOffset());

    // Removing a marker drops its section once the list notices the change; the listeners get the
    // sections as they were (to restyle where a change was).
    final Object[] old = new Object[1];
    list.addListDataListener(new javax.swing.event.ListDataListener() {
      public void intervalAdded(javax.swing.event.ListDataEvent e) {
      }

      public void intervalRemoved(javax.swing.event.ListDataEvent e) {
      }

      public void contentsChanged(javax.swing.event.ListDataEvent e) {
        old[0] = ((com.dallator.util.swing.ListDataEventExt) e).getOldValue(0);
      }
    });
    // Removing e1 leaves s1 unpaired; after invalidate the list holds one section, and
    // contentsChanged carries the dropped Section object as its old value.
    r.removeChild(first.getEndNode());
    list.invalidate();
    assertEquals(1, list.getSize());
    assertSame(first, old[0]);
  }
}
