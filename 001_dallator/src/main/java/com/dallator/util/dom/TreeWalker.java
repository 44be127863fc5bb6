package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Walks a DOM tree in document order as a sequence of steps, meeting a node that can hold
 * children (element, document, fragment) twice, on entry and on exit, and any other node once.
 * Each step reports how the current node was reached:
 *
 * <ul>
 * <li>forwards: 1 entered as first child of its parent, 2 entered from its previous sibling,
 * 3 left, coming up from its last child (or right after entering it if it is empty);</li>
 * <li>backwards: 4 entered from the end as last child of its parent, 5 entered from its next
 * sibling, 6 left at its start, coming up from its first child (or right after entering it if
 * it is empty);</li>
 * <li>0 after an init at the end (forwards) or start (backwards) of a container, which is then
 * the current node, as on exit.</li>
 * </ul>
 *
 * A step with mode 1 from an entry passes over the current node's subtree and its exit.
 */
public class TreeWalker {

  public static final int INITIAL = 0;
  public static final int FIRST_CHILD = 1;
  public static final int NEXT_SIBLING = 2;
  public static final int PARENT_END = 3;
  public static final int LAST_CHILD = 4;
  public static final int PREVIOUS_SIBLING = 5;
  public static final int PARENT_START = 6;

  /** Step mode: go into the children of an entered node. */
  public static final int DESCEND = 0;

  /** Step mode: pass over the subtree of an entered node. */
  public static final int SKIP_CHILDREN = 1;

  /** The current node, null when the walk has left the tree. */
  public Node node;

  private int lastDirection;
  private int depth;

  public TreeWalker() {
  }

  /**
   * Starts at the node, as entered, so the first forward step goes into its children.
   */
  public TreeWalker(Node start) {
    node = start;
    lastDirection = FIRST_CHILD;
  }

  public int getLastDirection() {
    return lastDirection;
  }

  /**
   * Returns the depth of the current node relative to the start node (children of the start
   * node are at depth 1).
   */
  public int getDepth() {
    return depth;
  }

  /**
   * Places the walker before the child at the offset of the container, as entered; at the end
   * of the container the container is the current node, as left (direction 0). A character data
   * container becomes the current node as entered.
   */
  public void initForwards(Node container, int offset) {
    depth = 0;
    if (!canHaveChildren(container)) {
      node = container;
      lastDirection = NEXT_SIBLING;
      return;
    }
    Node child = BoundaryPoint.childAt(container, offset);
    if (child != null) {
      node = child;
      lastDirection = offset == 0 ? FIRST_CHILD : NEXT_SIBLING;
      depth = 1;
    }
    else {
      node = container;
      lastDirection = INITIAL;
    }
  }

  /**
   * Places the walker after the child before the offset of the container, as entered from the
   * end; at the start of the container the container is the current node, as left at its start
   * (direction 0).
   */
  public void initBackwards(Node container, int offset) {
    depth = 0;
    if (!canHaveChildren(container)) {
      node = container;
      lastDirection = PREVIOUS_SIBLING;
      return;
    }
    Node child = offset > 0 ? BoundaryPoint.childAt(container, offset - 1) : null;
    if (child != null) {
      node = child;
      lastDirection = child.getNextSibling() == null ? LAST_CHILD : PREVIOUS_SIBLING;
      depth = 1;
    }
    else {
      node = container;
      lastDirection = INITIAL;
    }
  }

  /**
   * Steps forwards and returns the new current node (null at the end of the tree).
   */
  public Node next(int mode) {
    if (node == null) {
      return null;
    }
    boolean entered = lastDirection == FIRST_CHILD || lastDirection == NEXT_SIBLING;
    if (entered && canHaveChildren(node)) {
      if (mode != SKIP_CHILDREN) {
        Node child = node.getFirstChild();
        if (child != null) {
          node = child;
          lastDirection = FIRST_CHILD;
          depth++;
        }
        else {
          lastDirection = PARENT_END;
        }
        return node;
      }
    }
    Node sibling = node.getNextSibling();
    if (sibling != null) {
      node = sibling;
      lastDirection = NEXT_SIBLING;
    }
    else {
      node = node.getParentNode();
      lastDirection = PARENT_END;
      depth--;
    }
    return node;
  }

  /**
   * Steps backwards and returns the new current node (null at the start of the tree).
   */
  public Node previous(int mode) {
    if (node == null) {
      return null;
    }
    boolean entered = lastDirection == LAST_CHILD || lastDirection == PREVIOUS_SIBLING;
    if (entered && canHaveChildren(node)) {
      if (mode != SKIP_CHILDREN) {
        Node child = node.getLastChild();
        if (child != null) {
          node = child;
          lastDirection = LAST_CHILD;
          depth++;
        }
        else {
          lastDirection = PARENT_START;
        }
        return node;
      }
    }
    Node sibling = node.getPreviousSibling();
    if (sibling != null) {
      node = sibling;
      lastDirection = PREVIOUS_SIBLING;
    }
    else {
      node = node.getParentNode();
      lastDirection = PARENT_START;
      depth--;
    }
    return node;
  }

  static boolean canHaveChildren(Node node) {
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
        return true;
      default:
        return false;
    }
  }
}
