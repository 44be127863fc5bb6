package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * A position in a DOM tree: a boundary point (container node and offset) with a leading flag,
 * set for a position that belongs to the content after it, as the start of a selection does,
 * and a mark flag for positions singled out by an operation.
 */
public class DomPosition extends BoundaryPoint {

  private boolean marked;

  public DomPosition() {
    super();
  }

  public DomPosition(Node container, int offset) {
    super(container, offset);
  }

  public DomPosition(BoundaryPoint point) {
    super(point);
    if (point instanceof DomPosition) {
      marked = ((DomPosition)point).marked;
    }
  }

  // Factories.

  /**
   * Returns the position at the start of the node's content.
   */
  public static DomPosition createAt(Node node) {
    return new DomPosition(node, 0);
  }

  /**
   * Returns the position before (before is true) or after the node in its parent.
   */
  public static DomPosition fromNode(Node node, boolean before) {
    return adjacentTo(node, !before);
  }

  /**
   * Returns the position just after (after is true) or just before the node in its parent.
   */
  public static DomPosition adjacentTo(Node node, boolean after) {
    if (node == null || node.getParentNode() == null) {
      return null;
    }
    return new DomPosition(node.getParentNode(), indexOf(node) + (after ? 1 : 0));
  }

  /**
   * Returns the position at the start (atStart is true) or end of the node's content.
   */
  public static DomPosition boundary(Node node, boolean atStart) {
    if (node == null) {
      return null;
    }
    return new DomPosition(node, atStart ? 0 : getMaxOffset(node));
  }

  // Lengths.

  /** Returns the largest offset in the node (see BoundaryPoint.getMaxOffset). */
  public static int getLength(Node node) {
    return getMaxOffset(node);
  }

  /** Returns the largest offset in the node. */
  public static int getNodeLength(Node node) {
    return getMaxOffset(node);
  }

  /** Returns the largest offset in the node. */
  public static int maxOffset(Node node) {
    return getMaxOffset(node);
  }

  /** Returns the largest offset in the node, the offset of its end. */
  public static int endOffset(Node node) {
    return getMaxOffset(node);
  }

  /** Returns the largest offset in the node, the offset of its end. */
  public static int getEndOffset(Node node) {
    return getMaxOffset(node);
  }

  /** Returns the node right after the point (see BoundaryPoint.getFirstNodeAfter). */
  public static Node getNodeAfter(Node container, int offset) {
    return getFirstNodeAfter(container, offset);
  }

  /** Returns the node right before the point (see BoundaryPoint.getFirstNodeBefore). */
  public static Node getNodeBefore(Node container, int offset) {
    return getFirstNodeBefore(container, offset);
  }

  // Comparison.

  /**
   * Compares two positions in document order: -1, 0 or 1.
   */
  public static int compare(DomPosition a, DomPosition b) {
    return compareBoundaryPoints(a, b);
  }

  /**
   * Compares two points in document order: -1, 0 or 1.
   */
  public static int compare(Node containerA, int offsetA, Node containerB, int offsetB) {
    return compareBoundaryPoints(containerA, offsetA, containerB, offsetB);
  }

  /**
   * Returns true if both are null or stand at the same place.
   */
  public static boolean areEqual(DomPosition a, DomPosition b) {
    return boundaryPointEquals(a, b);
  }

  // Accessors.

  /** Returns the container node. */
  public Node getNode() {
    return getContainer();
  }

  /** Returns true if the position belongs to the content after it (leans forwards). */
  public boolean isLeading() {
    return isForwards();
  }

  public void setLeading(boolean leading) {
    setForwards(leading);
  }

  public boolean isMarked() {
    return marked;
  }

  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  /** Returns true if the position is at the start of its container. */
  public boolean isAtStart() {
    return getOffset() == 0;
  }

  /** Returns the next position in document order (see BoundaryPoint.getNext), or null. */
  public DomPosition next() {
    BoundaryPoint point = getNext();
    return point != null ? new DomPosition(point) : null;
  }

  /** Returns the previous position in document order, or null. */
  public DomPosition previous() {
    BoundaryPoint point = getPrevious();
    return point != null ? new DomPosition(point) : null;
  }
}
