package com.dallator.util.dom;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An edit of a document fragment that can be applied and reverted, working on a range and a
 * wrapper node. Subclasses say what applying and reverting do.
 */
public abstract class FragmentEdit {

  private Range range;
  private Node wrapper;
  private Document document;

  public Range getRange() {
    return range;
  }

  public void setRange(Range range) {
    this.range = range;
  }

  public Node getWrapper() {
    return wrapper;
  }

  public void setWrapper(Node wrapper) {
    this.wrapper = wrapper;
  }

  /**
   * Applies the edit to the fragment.
   */
  public void apply(DocumentFragment fragment) {
    document = fragment.getOwnerDocument();
    applyEdit(fragment);
  }

  /**
   * Reverts the edit on the fragment.
   */
  public void revert(DocumentFragment fragment) {
    document = fragment.getOwnerDocument();
    revertEdit(fragment);
  }

  protected abstract void applyEdit(DocumentFragment fragment);

  protected abstract void revertEdit(DocumentFragment fragment);

  /**
   * Returns the node as it belongs to the document of the fragment being edited: the node itself,
   * or the first time it comes from another document, a deep copy imported into it (kept as the
   * node from then on).
   */
  protected Node resolveNode(Node node) {
    if (node != null && document != null && node.getOwnerDocument() != document) {
      Node imported = document.importNode(node, true);
      if (node == wrapper) {
        wrapper = imported;
      }
      return imported;
    }
    return node;
  }
}
