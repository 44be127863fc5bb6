package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects the elements a selection consists of: for each range the sibling elements below the
 * range's common ancestor that the range touches (for example the paragraphs of a selection over
 * several paragraphs), or, if the range touches no such element (a position or a selection
 * within a text), the element that holds the range. The elements are added as ranges that select
 * them, in document order, each once. With the top ancestor flag the common ancestor element of
 * a range is added in front of its children.
 */
public class ElementSiblingCollector {

  private final XMLEditorKit editorKit;

  public ElementSiblingCollector(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Adds the elements of the ranges to the collection.
   */
  public void collect(Range[] ranges, Collection elements, boolean addTopAncestor) {
    if (ranges != null && elements != null) {
      for (int i = 0; i < ranges.length; i++) {
        collect(ranges[i], elements, addTopAncestor);
      }
    }
  }

  /**
   * Adds the elements of the range to the collection.
   */
  public void collect(Range range, Collection elements, boolean addTopAncestor) {
    if (range == null || elements == null || range.getStartContainer() == null) {
      return;
    }
    Node ancestor = range.getCommonAncestorContainer();
    while (ancestor != null && ancestor.getNodeType() != Node.ELEMENT_NODE) {
      ancestor = ancestor.getParentNode();
    }
    if (ancestor == null) {
      return;
    }
    if (addTopAncestor && ancestor.getParentNode() != null) {
      add(new BoundaryContainer(ancestor), elements);
    }
    boolean found = false;
    if (!range.getCollapsed()) {
      BoundaryPoint start = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
      BoundaryPoint end = new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
      for (Node child = ancestor.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          BoundaryContainer childRange = new BoundaryContainer(child);
          // the child is touched if it ends after the start and starts before the end
          if (BoundaryPoint.compareBoundaryPoints(childRange.getEndBoundaryPoint(), start) > 0
              && BoundaryPoint.compareBoundaryPoints(childRange.getStartBoundaryPoint(), end) < 0) {
            add(childRange, elements);
            found = true;
          }
        }
      }
    }
    if (!found && !addTopAncestor && ancestor.getParentNode() != null) {
      add(new BoundaryContainer(ancestor), elements);
    }
  }

  private static void add(BoundaryContainer element, Collection elements) {
    if (!elements.contains(element)) {
      elements.add(element);
    }
  }
}
