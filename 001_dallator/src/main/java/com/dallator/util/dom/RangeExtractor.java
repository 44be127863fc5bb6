package com.dallator.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Copies the contents of ranges into a document fragment. Unless it is set to fragment only, the
 * copy of each range is wrapped in shallow copies of the elements that hold the range (its
 * common ancestor container and the elements above it, up to the children of the document
 * element), so that the copy keeps its context, such as the list or table it comes from; the
 * copies of all ranges stand in one shallow copy of that child of the document element (the
 * body).
 */
public class RangeExtractor {

  private boolean fragmentOnly;

  public RangeExtractor() {
  }

  public void setFragmentOnly(boolean fragmentOnly) {
    this.fragmentOnly = fragmentOnly;
  }

  /**
   * Returns a copy of the contents of the range.
   */
  public DocumentFragment cloneContents(Range range) {
    return cloneContents(new Range[] {range});
  }

  /**
   * Returns a copy of the contents of the ranges, one after the other; null ranges are
   * skipped. Returns null if there is no range.
   */
  public DocumentFragment cloneContents(Range[] ranges) {
    DocumentFragment result = null;
    Node context = null;
    if (ranges != null) {
      for (int i = 0; i < ranges.length; i++) {
        Range range = ranges[i];
        if (range == null || range.getStartContainer() == null) {
          continue;
        }
        Document document = DOMToolkit.getOwnerDocument(range.getStartContainer());
        if (result == null) {
          result = document.createDocumentFragment();
        }
        Node contents = range.cloneContents();
        if (!fragmentOnly) {
          contents = wrapInContext(contents, range.getCommonAncestorContainer(), document);
        }
        result.appendChild(contents);
        if (!fragmentOnly && context == null) {
          context = topElement(range.getCommonAncestorContainer(), document);
        }
      }
    }
    if (context != null) {
      Node copy = context.cloneNode(false);
      while (result.getFirstChild() != null) {
        copy.appendChild(result.getFirstChild());
      }
      result.appendChild(copy);
    }
    return result;
  }

  /**
   * Returns the child of the document element that holds the node, or null.
   */
  private static Node topElement(Node node, Document document) {
    Node root = document.getDocumentElement();
    while (node != null && node.getParentNode() != root) {
      node = node.getParentNode();
    }
    return node;
  }

  private static Node wrapInContext(Node contents, Node ancestor, Document document) {
    Node root = document.getDocumentElement();
    Node wrapped = contents;
    Node start = ancestor;
    if (start != null && start.getNodeType() != Node.ELEMENT_NODE) {
      start = start.getParentNode();
    }
    for (Node node = start; node != null && node.getNodeType() == Node.ELEMENT_NODE && node != root
        && node.getParentNode() != root; node = node.getParentNode()) {
      Node copy = node.cloneNode(false);
      copy.appendChild(wrapped);
      wrapped = copy;
    }
    return wrapped;
  }
}
