package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * A TreeWalker with the names the older editing code uses: reset and step methods, the step
 * state as position, and the current node in two public fields.
 */
public class DomWalker extends TreeWalker {

  /** The current node. */
  public Node current;

  /** The current node. */
  public Node currentNode;

  public DomWalker() {
    super();
  }

  /**
   * Starts at the node, as entered.
   */
  public DomWalker(Node start) {
    super(start);
    sync();
  }

  private Node sync() {
    current = node;
    currentNode = node;
    return node;
  }

  /** Returns the direction of the last step (see TreeWalker). */
  public int getState() {
    return getLastDirection();
  }

  /** Returns the direction of the last step (see TreeWalker). */
  public int getPosition() {
    return getLastDirection();
  }

  public void resetForward(Node container, int offset) {
    initForwards(container, offset);
    sync();
  }

  public void resetBackward(Node container, int offset) {
    initBackwards(container, offset);
    sync();
  }

  public Node next(int mode) {
    super.next(mode);
    return sync();
  }

  public Node previous(int mode) {
    super.previous(mode);
    return sync();
  }

  public Node stepForward(int mode) {
    return next(mode);
  }

  public Node stepBackward(int mode) {
    return previous(mode);
  }

  public Node moveNext(int mode) {
    return next(mode);
  }

  public Node movePrevious(int mode) {
    return previous(mode);
  }
}
