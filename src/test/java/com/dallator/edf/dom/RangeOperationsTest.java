/*
 * Builds a fixture and runs RangeExtraction or TextReplacement directly with performEditOperation,
 * then checks the document text, the extracted content and the offsets of boundary points
 * registered with the operation.
 */
package com.dallator.edf.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.edf.XHTMLFixture;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * The DOM operations that move text and keep the boundary points of the document valid.
 */
class RangeOperationsTest {

  @Test
  void partOfOneWordIsExtracted() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>Hello world</p>");
    Node text = f.element("p", 0).getFirstChild();
    RangeExtraction extraction = new RangeExtraction(f.kit);
    // Offsets 2 to 7 of "Hello world" cover "llo w"; the remaining "He" and "orld" join in the
    // same paragraph.
    extraction.setRange(new BoundaryContainer(text, 2, text, 7));
    extraction.performEditOperation();
    assertEquals("llo w", extraction.getExtraction().getTextContent());
    assertEquals("<p>Heorld</p>", f.body());
  }

  @Test
  void pointsInTheRemovedTailOfAShorterReplacementKeepTheirOrder() throws Exception {
    XHTMLFixture f = new XHTMLFixture("<p>abcdef</p>");
    CharacterData text = (CharacterData) f.element("p", 0).getFirstChild();
    BoundaryPoint inKeptPart = new BoundaryPoint(text, 2);
    BoundaryPoint inRemovedTail = new BoundaryPoint(text, 4);
    List points = new ArrayList();
    points.add(inKeptPart);
    points.add(inRemovedTail);
    TextReplacement replacement = new TextReplacement(f.kit);
    // Only points in this list are adjusted by the replacement, so both must be added before it
    // runs.
    replacement.setBoundaryContainerList(points);
    replacement.setNode(text);
    // Count 4 from offset 1 replaces "bcde" with "XY", giving "a" + "XY" + "f". The point at 2
    // still falls inside the new text and keeps offset 2; the point at 4 lay past the new text's
    // end, so it moves to 3, the end of "XY", and stays behind the first point.
    replacement.setOffset(1);
    replacement.setCount(4);
    replacement.setString("XY");
    replacement.performEditOperation();
    assertEquals("aXYf", text.getData());
    assertEquals(2, inKeptPart.getOffset());
    assertEquals(3, inRemovedTail.getOffset());
  }
}
