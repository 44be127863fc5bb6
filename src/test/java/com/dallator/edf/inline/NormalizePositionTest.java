package com.dallator.edf.inline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryPoint;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * A point at the end or the start of a paragraph's text stays inside the paragraph, so text
 * inserted there joins the paragraph.
 */
class NormalizePositionTest {

  private static BoundaryPoint normalized(XHTMLFixture f, Node container, int offset) {
    return normalized(f, container, offset, false);
  }

  private static BoundaryPoint normalized(XHTMLFixture f, Node container, int offset, boolean blockBoundary) {
    BoundaryPoint point = new BoundaryPoint(container, offset);
    f.kit.getInlineToolkit().normalizePosition(point, null, blockBoundary);
    return point;
  }

  private static Node element(BoundaryPoint point) {
    Node container = point.getContainer();
    return container.getNodeType() == Node.TEXT_NODE ? container.getParentNode() : container;
  }

  @Test
  void blockBoundariesAreThoseOfTheParagraph() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello</p><p>World</p>");
    Node p = f.element("p", 0);
    assertSame(p, element(normalized(f, p.getFirstChild(), 5, true)));
    assertSame(p, element(normalized(f, p, 1, true)));
    assertSame(p, element(normalized(f, p.getFirstChild(), 0, true)));
    assertSame(p, element(normalized(f, p, 1, false)));
  }

  @Test
  void endOfParagraphStaysInside() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello</p><p>World</p>");
    Node p = f.element("p", 0);
    BoundaryPoint point = normalized(f, p.getFirstChild(), 5);
    assertSame(p, point.getContainer().getNodeType() == Node.TEXT_NODE ? point.getContainer().getParentNode() : point.getContainer());
  }

  @Test
  void startOfParagraphStaysInside() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello</p><p>World</p>");
    Node p = f.element("p", 1);
    BoundaryPoint point = normalized(f, p.getFirstChild(), 0);
    assertSame(p, point.getContainer().getNodeType() == Node.TEXT_NODE ? point.getContainer().getParentNode() : point.getContainer());
  }

  @Test
  void endOfBoldMovesBehindIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p><strong>Hello</strong> world</p>");
    Node p = f.element("p", 0);
    BoundaryPoint point = normalized(f, f.element("strong", 0).getFirstChild(), 5);
    assertEquals(1, point.getOffset());
  }
}
