package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Handles the nodes an iteration hands out.
 */
public interface NodeHandler {

  /**
   * Handles the node; returns true to stop the iteration.
   */
  boolean handleNode(Node node);
}
