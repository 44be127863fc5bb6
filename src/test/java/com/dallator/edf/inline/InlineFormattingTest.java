/*
 * Each test builds a fixture and drives the inline toolkit, an InlineFormattingOperation, a kit
 * action or the backspace handler list, then checks the body markup or the element that a
 * normalized point falls in.
 */
package com.dallator.edf.inline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dallator.edf.XHTMLFixture;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The inline toolkit's rules: bold removed from a part of a bold run (applying it:
 * FormattingJobsTest); a point at the end or the start of a paragraph's text stays inside the
 * paragraph, so text inserted there joins the paragraph; deleting words.
 */
class InlineFormattingTest {

  @Test
  void removingBoldFromPartOfABoldRunSplitsIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p><strong>Hello big world</strong></p>");
    Node text = f.element("strong", 0).getFirstChild();
    InlineFormattingOperation operation = new InlineFormattingOperation(f.kit);
    // Applying the empty bold format removes bold. The range is the block holding the text, and
    // the fragment, offsets 6 to 9, is "big".
    operation.setFormat(XHTMLEditorKit.BOLD_DESCRIPTOR.getEmptyFormat());
    operation.setRange(f.block(text, 0));
    operation.setFragment(new BoundaryContainer(text, 6, text, 9));
    operation.applyFormatting();
    assertEquals("<p><strong>Hello </strong>big<strong> world</strong></p>", f.body());
  }

  /**
   * normalizePosition changes the point in place; the helper returns that same object so the tests
   * can read where it ended up.
   */
  private static BoundaryPoint normalized(XHTMLFixture f, Node container, int offset, boolean blockBoundary) {
    BoundaryPoint point = new BoundaryPoint(container, offset);
    f.kit.getInlineToolkit().normalizePosition(point, null, blockBoundary);
    return point;
  }

  /**
   * Maps a point in a text node to the text's parent and leaves an element container as it is, so
   * the checks can compare against the paragraph.
   */
  private static Node element(BoundaryPoint point) {
    Node container = point.getContainer();
    return container.getNodeType() == Node.TEXT_NODE ? container.getParentNode() : container;
  }

  @Test
  void pointsAtParagraphBoundariesStayInside() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello</p><p>World</p>");
    Node p = f.element("p", 0);
    // The first paragraph's end (text offset 5 or element offset 1) and its start must stay in
    // that paragraph, whichever boundary flag is passed.
    assertSame(p, element(normalized(f, p.getFirstChild(), 5, true)));
    assertSame(p, element(normalized(f, p, 1, true)));
    assertSame(p, element(normalized(f, p.getFirstChild(), 0, true)));
    assertSame(p, element(normalized(f, p, 1, false)));
    assertSame(p, element(normalized(f, p.getFirstChild(), 5, false)));
    Node second = f.element("p", 1);
    assertSame(second, element(normalized(f, second.getFirstChild(), 0, false)));
  }

  @Test
  void endOfBoldMovesBehindIt() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p><strong>Hello</strong> world</p>");
    // Offset 5 is the end of "Hello" inside strong; the expected offset 1 is the position behind
    // the strong element among the paragraph's children, strong and " world".
    assertEquals(1, normalized(f, f.element("strong", 0).getFirstChild(), 5, false).getOffset());
  }

  @Test
  void ctrlBackspaceInTheSpacesAfterAWordDeletesTheWord() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>one two\u00a0 three</p>");
    // Offset 8 falls after "two" and the no-break space, just before the plain space; the action
    // removes "two" and the plain space, and the no-break space stays before "three".
    f.kit.getCaret().move(f.element("p", 0).getFirstChild(), 8);
    f.kit.getAction("delete-previous-word").actionPerformed(new java.awt.event.ActionEvent(f.component, 0, "delete-previous-word"));
    assertEquals("<p>one \u00a0three</p>", f.body());
  }

  /** Backspace on a selected word whose selection starts or ends at the edge of a text node. */
  @Test
  void backspaceDeletesASelectedWordBetweenTextNodes() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>a <em>b</em> c</p>");
    // The first case starts at the end of the text "a " and ends at the end of "b"; the second
    // starts at the start of "b" and ends at the start of the last text " c". Runs of spaces are
    // collapsed before comparing, and the body markup is passed as the failure message.
    f.kit.getCaret().select(f.element("p", 0).getFirstChild(), 2, f.element("em", 0).getFirstChild(), 1);
    f.kit.getBackspaceHandlerList().handle();
    assertEquals("a c", f.element("p", 0).getTextContent().replaceAll(" +", " "), f.body());
    f = new XHTMLFixture("<p>a <em>b</em> c</p>");
    f.kit.getCaret().select(f.element("em", 0).getFirstChild(), 0, f.element("p", 0).getLastChild(), 0);
    f.kit.getBackspaceHandlerList().handle();
    assertEquals("a c", f.element("p", 0).getTextContent().replaceAll(" +", " "), f.body());
  }
}
