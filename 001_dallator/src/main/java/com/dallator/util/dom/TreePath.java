package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * A boundary point recorded as the child indexes leading from a root node to its container plus
 * its offset, so that it can be found again in a copy of the tree.
 */
public class TreePath {

  private int[] indexes = new int[0];
  private int offset;

  public TreePath() {
  }

  /**
   * Records the path of the point from the root (the point must lie in the root's subtree).
   */
  public void setPath(Node root, BoundaryPoint point) {
    Node container = point.getContainer();
    int depth = 0;
    for (Node node = container; node != null && node != root; node = node.getParentNode()) {
      depth++;
    }
    indexes = new int[depth];
    Node node = container;
    for (int i = depth - 1; i >= 0; i--) {
      indexes[i] = BoundaryPoint.indexOf(node);
      node = node.getParentNode();
    }
    offset = point.getOffset();
  }

  /**
   * Returns the point the recorded path leads to from the root, or null if the tree has no such
   * path.
   */
  public BoundaryPoint getBoundaryPoint(Node root) {
    Node node = root;
    for (int i = 0; i < indexes.length && node != null; i++) {
      node = BoundaryPoint.childAt(node, indexes[i]);
    }
    return node != null ? new BoundaryPoint(node, Math.min(offset, BoundaryPoint.getMaxOffset(node))) : null;
  }
}
