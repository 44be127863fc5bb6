package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Static questions about ranges: the node a range stands for, its neighbour nodes, and whether
 * points lie inside it.
 */
public class DomRanges {

  private DomRanges() {
  }

  private static BoundaryContainer wrap(Range range) {
    return range instanceof BoundaryContainer ? (BoundaryContainer)range : new BoundaryContainer(range);
  }

  /**
   * Returns the node the range stands for: the text node of a range inside one text node, or
   * the one node it selects; null otherwise.
   */
  public static Node getNode(Range range) {
    return range != null ? wrap(range).getFragmentNode() : null;
  }

  /**
   * Returns the node the range stands for (see getNode).
   */
  public static Node getRangeNode(Range range) {
    return getNode(range);
  }

  /**
   * Returns the root of the range: its common ancestor container.
   */
  public static Node getRootNode(Range range) {
    return range != null ? range.getCommonAncestorContainer() : null;
  }

  /**
   * Returns the character data node the range lies in, or null.
   */
  public static CharacterData getCharacterData(Range range) {
    if (range != null && range.getStartContainer() == range.getEndContainer()
        && range.getStartContainer() instanceof CharacterData) {
      return (CharacterData)range.getStartContainer();
    }
    return null;
  }

  /**
   * Returns the node before the start of the range in an element container, or null.
   */
  public static Node getPreviousNode(Range range) {
    Node container = range.getStartContainer();
    return container instanceof CharacterData ? null : BoundaryPoint.getFirstNodeBefore(container, range.getStartOffset());
  }

  /**
   * Returns the last node inside the range before its end in an element container, or null
   * for a collapsed range.
   */
  public static Node getEndNode(Range range) {
    Node container = range.getEndContainer();
    if (container instanceof CharacterData || range.getCollapsed()) {
      return null;
    }
    return BoundaryPoint.getFirstNodeBefore(container, range.getEndOffset());
  }

  /**
   * Returns the node after the end of the range in an element container, or null.
   */
  public static Node getNextNode(Range range) {
    Node container = range.getEndContainer();
    return container instanceof CharacterData ? null : BoundaryPoint.getFirstNodeAfter(container, range.getEndOffset());
  }

  /**
   * Returns true if the range starts at the start of its start container.
   */
  public static boolean startsAtBoundary(Range range) {
    return range.getStartOffset() == 0;
  }

  /**
   * Returns true if the range ends at the end of its end container.
   */
  public static boolean endsAtBoundary(Range range) {
    return range.getEndOffset() == BoundaryPoint.getMaxOffset(range.getEndContainer());
  }

  /**
   * Returns the nodes that lie wholly inside the range, in document order (a node's
   * descendants follow it).
   */
  public static ArrayList<Node> getContainedNodes(Range range) {
    ArrayList<Node> nodes = new ArrayList<Node>();
    if (range == null || range.getCollapsed()) {
      return nodes;
    }
    Node startContainer = range.getStartContainer();
    Node endContainer = range.getEndContainer();
    if (startContainer == endContainer && startContainer instanceof CharacterData) {
      return nodes;
    }
    Node first = RangeImpl.nodeAfterStart(startContainer, range.getStartOffset());
    Node stop = RangeImpl.nodeAfterEnd(endContainer, range.getEndOffset());
    for (Node node = first; node != null && node != stop; node = RangeImpl.nextInDocument(node)) {
      // A node holding the end point is cut by the range.
      if (node != endContainer && BoundaryPoint.childOf(node, endContainer) == null) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  /**
   * Returns the range with its points in document order, as a BoundaryContainer.
   */
  public static BoundaryContainer normalize(Range range) {
    if (range == null) {
      return null;
    }
    BoundaryContainer result = new BoundaryContainer(range);
    result.normalize();
    return result;
  }

  // Points.

  /**
   * Returns true if the point (node, offset) lies between start and end, both included.
   */
  public static boolean isWithin(Node startContainer, int startOffset, Node endContainer, int endOffset, Node node, int offset) {
    short toStart = BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, node, offset);
    short toEnd = BoundaryPoint.compareBoundaryPoints(node, offset, endContainer, endOffset);
    return toStart != BoundaryPoint.UNRELATED && toStart <= 0 && toEnd != BoundaryPoint.UNRELATED && toEnd <= 0;
  }

  /**
   * Returns true if the point lies within the range, its boundaries included.
   */
  public static boolean containsPoint(Range range, Node node, int offset) {
    return range != null && isWithin(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), node, offset);
  }

  /**
   * Returns true if the position lies within the range, its boundaries included.
   */
  public static boolean containsPosition(Range range, DomPosition position) {
    return position != null && containsPoint(range, position.getContainer(), position.getOffset());
  }

  /**
   * Returns true if the point lies strictly inside the range.
   */
  public static boolean intersectsPoint(Range range, Node node, int offset) {
    return range != null
        && BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), node, offset) < 0
        && BoundaryPoint.compareBoundaryPoints(node, offset, range.getEndContainer(), range.getEndOffset()) < 0;
  }

  /**
   * Returns true if the range starts before the position.
   */
  public static boolean compareBoundary(Range range, DomPosition position) {
    return BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), position.getContainer(), position.getOffset()) < 0;
  }

  /**
   * Returns true if the point (node1, offset1) lies before the point (node2, offset2) within
   * the common ancestor: both must be inside it.
   */
  public static boolean isBoundaryBefore(Node commonAncestor, int ancestorOffset, Node node1, int offset1, Node node2, int offset2) {
    if (commonAncestor != null && node1 != commonAncestor && BoundaryPoint.childOf(commonAncestor, node1) == null) {
      return false;
    }
    if (commonAncestor != null && node2 != commonAncestor && BoundaryPoint.childOf(commonAncestor, node2) == null) {
      return false;
    }
    return BoundaryPoint.compareBoundaryPoints(node1, offset1, node2, offset2) < 0;
  }
}
