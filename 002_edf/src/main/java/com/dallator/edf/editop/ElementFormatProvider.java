package com.dallator.edf.editop;

import org.w3c.dom.Node;

/**
 * Provides the formats of elements given as ranges that select them (root blocks, empty blocks)
 * or as element nodes; see NodeFormatProvider. A range whose content is not an element (text)
 * stands for the element that holds it.
 */
public class ElementFormatProvider extends NodeFormatProvider {

  protected Node getNode(Object object) {
    Node node = super.getNode(object);
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
      node = node.getParentNode();
    }
    return node;
  }
}
