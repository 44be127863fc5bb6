package com.dallator.util.dom;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Small static node helpers.
 */
public class NodeUtils {

  private NodeUtils() {
  }

  /**
   * Returns the number of ancestors of the node (0 for a root).
   */
  public static int getDepth(Node node) {
    return DOMToolkit.getNodeDepth(node);
  }

  /**
   * Returns true for text, CDATA and comment nodes.
   */
  public static boolean isCharacterData(Node node) {
    return node instanceof CharacterData;
  }
}
