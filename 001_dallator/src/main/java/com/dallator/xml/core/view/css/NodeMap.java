/*
 * The boxes of a DOM node: a node is shown by one box, or by several when it is split across
 * pages or columns (twins) or holds pseudo-element boxes.
 */
package com.dallator.xml.core.view.css;

import java.util.List;

import org.w3c.dom.Node;

public class NodeMap {

  private final ViewRoot viewRoot;

  NodeMap(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  /**
   * The number-th box (counting from 1) of the node in document order, or null.
   */
  public BoxView getBoxView(final Node node, final int number) {
    final List boxes = viewRoot.findBoxViewNodes(node);
    return boxes != null && number >= 1 && number <= boxes.size() ? (BoxView) boxes.get(number - 1) : null;
  }

}
