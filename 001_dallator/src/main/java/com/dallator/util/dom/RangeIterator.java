package com.dallator.util.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Iterates, in document order, the nodes that share content with a range: a character data
 * start container first, then every node that starts inside the range.
 */
public class RangeIterator {

  private final Range range;
  private Node node;

  public RangeIterator(Range range) {
    this.range = range;
    Node startContainer = range.getStartContainer();
    if (startContainer == null || range.getCollapsed()) {
      node = null;
    }
    else if (startContainer instanceof CharacterData) {
      node = startContainer;
    }
    else {
      node = check(RangeImpl.nodeAfterStart(startContainer, range.getStartOffset()));
    }
  }

  /**
   * Returns the current node, null when the iteration is done.
   */
  public Node getNode() {
    return node;
  }

  /**
   * Moves to the next node and returns it (null at the end of the range).
   */
  public Node next() {
    if (node != null) {
      if (node == range.getEndContainer() && node instanceof CharacterData) {
        node = null;
      }
      else {
        node = check(RangeImpl.nextInDocument(node));
      }
    }
    return node;
  }

  /**
   * Returns the node if its content starts before the end of the range, else null (a text node
   * where the range ends at offset 0 shares none of its content).
   */
  private Node check(Node candidate) {
    if (candidate == null) {
      return null;
    }
    Node parent = candidate.getParentNode();
    if (parent == null) {
      return null;
    }
    short order = BoundaryPoint.compareBoundaryPoints(candidate, 0, range.getEndContainer(), range.getEndOffset());
    return order != BoundaryPoint.UNRELATED && order < 0 ? candidate : null;
  }
}
