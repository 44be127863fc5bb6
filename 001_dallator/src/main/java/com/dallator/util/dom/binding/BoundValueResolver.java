package com.dallator.util.dom.binding;

import org.w3c.dom.Node;

/**
 * Finds values bound to names on DOM nodes as DOM user data. A value bound on a node holds for
 * its descendants too, so the nearest node with a binding wins. A name in a namespace is stored
 * under the key "{namespace}name".
 */
public class BoundValueResolver {

  private BoundValueResolver() {
  }

  /**
   * Returns the user data key of the name in the namespace (null: no namespace).
   */
  private static String key(String name, String namespace) {
    return namespace == null ? name : "{" + namespace + "}" + name;
  }

  /**
   * Returns the value bound to the name on the node or its nearest ancestor that has one, or
   * null.
   */
  public static Object resolve(Node node, String name, String namespace) {
    String key = key(name, namespace);
    for (Node current = node; current != null; current = current.getParentNode()) {
      Object value = current.getUserData(key);
      if (value != null) {
        return value;
      }
    }
    return null;
  }
}
