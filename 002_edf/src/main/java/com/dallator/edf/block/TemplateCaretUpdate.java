package com.dallator.edf.block;

import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Places the caret after an element template has been inserted behind the current paragraph:
 * at the start of the first text or empty element of the template part, the inserted nodes that
 * follow the paragraph copy; without such a place, at the end of the inserted nodes.
 */
public class TemplateCaretUpdate extends CaretUpdate {

  public TemplateCaretUpdate() {
    super();
  }

  public void prepareCaretUpdate(EditOperation editOperation) {
    // The place is found from the inserted nodes after the insertion.
  }

  public void performCaretUpdate(EditOperation editOperation) {
    if (!(editOperation instanceof Insertion)) {
      return;
    }
    Caret caret = editOperation.getCaret();
    BoundaryContainer nodeRange = ((Insertion) editOperation).getNodeRange();
    if (caret == null || nodeRange == null || nodeRange.getStartContainer() == null) {
      return;
    }
    BoundaryPoint target = findTemplateStart(nodeRange);
    if (target == null) {
      target = nodeRange.getEndBoundaryPoint();
    }
    caret.move(target.getContainer(), target.getOffset());
  }

  /**
   * Returns the first text or empty element position within the inserted nodes after the first
   * one, or null.
   */
  static BoundaryPoint findTemplateStart(BoundaryContainer nodeRange) {
    Node parent = nodeRange.getStartContainer();
    int start = nodeRange.getStartOffset();
    int end = nodeRange.getEndOffset();
    if (parent != nodeRange.getEndContainer()) {
      return null;
    }
    for (int i = start + 1; i < end; i++) {
      Node node = parent.getChildNodes().item(i);
      BoundaryPoint point = findFirstLeaf(node);
      if (point != null) {
        return point;
      }
    }
    return null;
  }

  private static BoundaryPoint findFirstLeaf(Node node) {
    if (node == null) {
      return null;
    }
    if (node.getNodeType() == Node.TEXT_NODE) {
      return new BoundaryPoint(node, 0);
    }
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      if (!node.hasChildNodes()) {
        return new BoundaryPoint(node, 0);
      }
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        BoundaryPoint point = findFirstLeaf(child);
        if (point != null) {
          return point;
        }
      }
    }
    return null;
  }
}
