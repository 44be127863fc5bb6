/*
 * Tests BoundaryPoint, a (container, offset) position in a DOM tree, and TreeWalker on small
 * parsed documents. The tests cover ordering of points, stepping to the next or previous point,
 * locking a point so its offset follows insertions, walking nodes with a direction code, and
 * mapping a point to a character index in the source text. The parse helper is also used by
 * RangeTest.
 */
package com.dallator.util.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Boundary points: document order, stepping, locks and the tree walk.
 */
class BoundaryPointTest {

  /**
   * The test XML has no whitespace between tags, so parsing creates no whitespace text nodes and
   * child indexes stay predictable.
   */
  static Document parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
  }

  @Test
  void comparesInDocumentOrder() throws Exception {
    Document doc = parse("<r><p>ab</p><q>cd</q></r>");
    Element r = doc.getDocumentElement();
    Node p = r.getFirstChild();
    Node q = r.getLastChild();
    Text ab = (Text)p.getFirstChild();
    Text cd = (Text)q.getFirstChild();
    // compareBoundaryPoints gives -1, 0 or 1 for before, equal and after; the end of "ab" precedes
    // the start of "cd".
    assertEquals(-1, BoundaryPoint.compareBoundaryPoints(ab, 2, cd, 0));
    assertEquals(0, BoundaryPoint.compareBoundaryPoints(r, 1, r, 1));
    // (r, 1) lies between p and q: after everything in p, before everything in q.
    assertEquals(1, BoundaryPoint.compareBoundaryPoints(r, 1, ab, 2));
    assertEquals(-1, BoundaryPoint.compareBoundaryPoints(r, 1, cd, 0));
    // (r, 0) is before the content of its first child.
    assertEquals(-1, BoundaryPoint.compareBoundaryPoints(r, 0, p, 0));
    // The element x is created but never inserted, so it shares no tree with ab and the comparison
    // gives UNRELATED.
    assertEquals(BoundaryPoint.UNRELATED, BoundaryPoint.compareBoundaryPoints(ab, 0, doc.createElement("x"), 0));
  }

  @Test
  void stepsThroughTheTreeAndLocksToNodes() throws Exception {
    Document doc = parse("<r><p>ab</p><q/></r>");
    Element r = doc.getDocumentElement();
    Node p = r.getFirstChild();
    BoundaryPoint end = new BoundaryPoint(p.getFirstChild(), 2);
    // Stepping forward from the end of "ab" leaves the text to (p, 1), then leaves p to (r, 1);
    // two getPrevious calls retrace the same steps.
    BoundaryPoint next = end.getNext();
    assertSame(p, next.getContainer());
    assertEquals(1, next.getOffset());
    assertEquals(new BoundaryPoint(r, 1), next.getNext());
    assertEquals(new BoundaryPoint(p.getFirstChild(), 2), new BoundaryPoint(r, 1).getPrevious().getPrevious());
    // (doc, 0) is the first point of the document, so nothing precedes it and getPrevious returns
    // null.
    assertNull(new BoundaryPoint(doc, 0).getPrevious());

    // A point before q locked forwards stays before q when a node is inserted in front.
    BoundaryPoint beforeQ = new BoundaryPoint(r, 1);
    beforeQ.lock(true);
    // Inserting n at index 0 shifts q to index 2, and the locked point follows it to offset 2.
    r.insertBefore(doc.createElement("n"), r.getFirstChild());
    assertEquals(2, beforeQ.getOffset());
    beforeQ.unlock();
    // After unlock the offset no longer tracks changes and stays 2 though n is gone; the last
    // assert only requires that a valid point not exceed getMaxOffset(r).
    r.removeChild(r.getFirstChild());
    assertEquals(2, beforeQ.getOffset());
    assertFalse(beforeQ.isValid() && beforeQ.getOffset() > BoundaryPoint.getMaxOffset(r));
  }

  @Test
  void walksNodesOnEntryAndExit() throws Exception {
    Document doc = parse("<r><p>a</p><e/></r>");
    Element r = doc.getDocumentElement();
    TreeWalker walker = new TreeWalker(r);
    StringBuilder steps = new StringBuilder();
    // next(0) reports nodes and getLastDirection gives the code of the step just taken; the loop
    // stops when the walk is back at r or returns null.
    for (Node node = walker.next(0); node != null && node != r; node = walker.next(0)) {
      steps.append(node.getNodeName()).append(walker.getLastDirection()).append(' ');
    }
    // p and e each appear twice, with different codes, while the leaf text appears once.
    assertEquals("p1 #text1 p3 e2 e3 ", steps.toString());
    // initBackwards(r, 2) starts on the child before offset 2, which is e reached as LAST_CHILD;
    // previous(1) then moves to its sibling p.
    walker.initBackwards(r, 2);
    assertEquals("e", walker.node.getNodeName());
    assertEquals(TreeWalker.LAST_CHILD, walker.getLastDirection());
    assertEquals("p", walker.previous(1).getNodeName());
    assertEquals(TreeWalker.PREVIOUS_SIBLING, walker.getLastDirection());
  }

  @Test
  void findsTextPositionOfPointInSource() throws Exception {
    String source = "<r><p>a&amp;b</p><!--c--><q>xy</q></r>";
    Document doc = parse(source);
    Node q = doc.getDocumentElement().getLastChild();
    // determineTextPosition maps a point to an index in the raw source: offset 1 in "xy" lands one
    // character after the start of "xy".
    int position = BoundaryPoint.determineTextPosition(source, new BoundaryPoint(q.getFirstChild(), 1));
    assertEquals(source.indexOf("xy") + 1, position);
    Node text = doc.getDocumentElement().getFirstChild().getFirstChild();
    // Offset 2 in the parsed text "a&b" lies before "b", but in the source "&amp;" takes five
    // characters, so the expected index is that of "b" in "b</p>", not the text start plus 2.
    assertEquals(source.indexOf("b</p>"), BoundaryPoint.determineTextPosition(source, new BoundaryPoint(text, 2)));
    // (r, 2) sits after p and the comment, so the comment counts as a child and the point maps to
    // the start of "<q>".
    assertTrue(BoundaryPoint.determineTextPosition(source, new BoundaryPoint(doc.getDocumentElement(), 2)) == source.indexOf("<q>"));
  }
}
