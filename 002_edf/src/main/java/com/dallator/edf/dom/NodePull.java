package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This edit operation pulls a range of sibling nodes into an adjacent sibling node.
 * The nodes are not "copied" but rather removed from their original positions.
 */
public class NodePull extends EditOperation {
  /**
   * The first node in the range.
   */
  Node startChild;

  /**
   * The last node in the range, which is part of the range.
   */
  Node endChild;

  /**
   * The parent node of the specified range.
   */
  Node parent;

  /**
   * The target node that the range should be pulled into.
   */
  Node target;

  /**
   * Whether the range is pulled into the following (<code>true</code>) or the
   * preceding (<code>false</code>) sibling.
   */
  boolean insertAfter;

  /**
   * The internal adjustment operation is lazily initialized and reused
   * for as long as possible.
   */
  private Adjustment adjustment;

  /**
   * A single scratch fragment that may be reused in future calls for impl.-internal
   * purposes.
   */
  private DocumentFragment fragment;

  /**
   * Construct a node pull operation.
   */
  public NodePull() {
    // Without a kit the restriction checks fail unless read-only is ignored.
    this(null);
  }

  /**
   * Construct a node pull operator with an associated XMLEditorKit.
   *
   * @param kit The editor kit to be affected by this operation.
   */
  public NodePull(XMLEditorKit kit) {
    super(kit, "Node Pull");
  }

  /**
   * Set the first child node of the range.
   *
   * @param startChild The first child node of the range.
   */
  public void setStartChild(Node startChild) {
    this.startChild = startChild;
  }

  /**
   * Return the first child node of the range, which is the first parameter to the
   * operation.
   *
   * @return The first child node of the range, which is the first parameter to the
   *         operation.
   */
  public Node getStartChild() {
    return startChild;
  }

  /**
   * Set the last child node of the range.
   *
   * @param endChild The last child node of the range.
   */
  public void setEndChild(Node endChild) {
    this.endChild = endChild;
  }

  /**
   * Return the last child node of the range, which is the second parameter of the
   * operation.
   *
   * @return The last child node of the range, which is the second parameter of the
   *         operation.
   */
  public Node getEndChild() {
    return endChild;
  }

  /**
   * Set whether the range will be pulled into the next sibling of the range
   * as its first children (<code>true</code>) or into the previous sibling
   * of the range as its last children (<code>false</code>).
   *
   * @param insertAfter The position of the target node relative to the range.
   */
  public void setInsertAfter(boolean insertAfter) {
    this.insertAfter = insertAfter;
  }

  /**
   * Return whether the range will be pulled into the next sibling of the range
   * (<code>true</code>) or into the previous sibling (<code>false</code>).
   *
   * @return the position of the target node relative to the range.
   */
  public boolean getInsertAfter() {
    return insertAfter;
  }

  /**
   * Execute the operation and move the range into the target node.
   */
  public void performEditOperation() {
    init();

    // shortcuts
    Node node;

    // shortcuts
    XMLEditorKit editorKit;

    try {
      // check pre-conditions
      if (startChild == null ||
          endChild == null ||
          DOMToolkit.compareSiblings(endChild, startChild) < 0) {
        // -- a child is missing
        // or -- startChild and endChild are not properly ordered siblings
        return;
      }

      // shortcuts
      editorKit = getEditorKit();
      // Parent and target are only valid during the call and are cleared in the finally block.
      parent = startChild.getParentNode();
      // Pulling forward uses the sibling after the range; pulling backward uses the one before; no
      // such sibling means nothing happens.
      target = insertAfter ? endChild.getNextSibling() : startChild.getPreviousSibling();

      // check whether allowed
      if (target == null) {
        return;
      }
      else if (!getIgnoreReadOnly() &&
          (editorKit.isRestrictedNode(target, true, RestrictionSet.NOT_EDITABLE) ||
          editorKit.isRestrictedFragment(startChild, endChild,
                                         RestrictionSet.NOT_EDITABLE))) {
        return;
      }
      //
      // perform part starts here
      //
      // ensure we have the required adjustment
      ensureAdjustment();
      // update boundary containers
      adjustment.check(getBoundaryContainerList());

      // create the scratch fragment only once per document
      if (fragment == null) {
        // The fragment is reused and recreated only when the range belongs to another document,
        // since nodes cannot be appended across documents.
        fragment = startChild.getOwnerDocument().createDocumentFragment();
      }
      else {
        // check for stale document fragment
        Document document = startChild.getOwnerDocument();
        if (fragment.getOwnerDocument() != document) {
          fragment = document.createDocumentFragment();
        }
      }

      // move children
      // from endChild to startChild
      Node nextNode;
      // Nodes are collected from end to start, so the fragment holds them in reverse document
      // order.
      node = endChild;
      while (node != null) {
        // The previous sibling is read before the move, since appending detaches the node from its
        // parent.
        nextNode = node.getPreviousSibling();

        fragment.appendChild(node);

        if (node == startChild) {
          break;
        }
        node = nextNode;
      }

      // insert nodes
      if (insertAfter) {
        // from last to first
        Node reference;
        reference = target.getFirstChild();
        while (fragment.hasChildNodes()) {
          // Taking the fragment's last child undoes the reversal: start is inserted first, and
          // each later node before the target's original first child.
          target.insertBefore(fragment.getLastChild(), reference);
        }
      }
      else {
        // from first to last
        while (fragment.hasChildNodes()) {
          // Appending from the fragment's last child restores document order at the end of the
          // target.
          target.appendChild(fragment.getLastChild());
        }
      }
    }
    finally {
      // Runs on every exit, including the early returns above.
      clearScratch();
    }
  }

  /**
   * Initialize temporary variables required during operation.
   * This method must be called, and it must be first in any method
   * which needs it.
   */
  private void init() {
  }

  /**
   * Clear temporary variables required during operation.
   * This method must be called, and it must be last in any method
   * which has called {@link #init()}.
   */
  private void clearScratch() {
    parent = null;
    target = null;
  }

  /**
   * This helper method ensures that an adjustment
   * is instantiated.
   */
  private void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  final class Adjustment
      extends AbstractAdjustment {
    /**
     * The start index is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedStartIndex;

    /**
     * The end index is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedEndIndex;

    /**
     * The child count of the target node is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedTargetChildCount;

    /**
     * Check the given list of boundary containers and modify
     * them according to the pull.
     *
     * @param boundaryContainerList The list of boundary containers to be checked.
     */
    public void check(List boundaryContainerList) {
      // reset cached values that might be old by now
      cachedStartIndex = -2;
      // The end index is one past endChild, so endIndex minus startIndex is the range size; e.g.
      // children 2 to 4 give 5 - 2 = 3.
      cachedEndIndex = -2;
      cachedTargetChildCount = -1;

      // delegate work to superclass
      super.check(boundaryContainerList);
    }

    protected void adjust() {
      // shortcut
      Node container = getContainer();

      if (insertAfter) {
        if (container == parent) {
          // we have a match: compare
          int offset = getOffset();

          // Points past the range in the parent drop by the range size; a point inside, or at its
          // start when adjusting forwards, moves into the target at its distance from the start.
          if (offset > endIndex()) {
            // move up as lower
            setOffset(offset - (endIndex() - startIndex()));
          }
          else if (offset > startIndex() ||
              offset == startIndex() && isForwards()) {
            // move to target: count += target - startIndex
            setValues(target, offset - startIndex());
          }
          // else no change
        }
        else if (container == target) {
          // count += removal result
          setOffset(getOffset() + (endIndex() - startIndex()));
        }
      }
      else {
        if (container == parent) {
          // we have a match: compare
          int offset = getOffset();

          // For a backward pull, a point at the range end adjusting forwards stays in the parent,
          // otherwise it moves to the target after the target's existing children.
          if (offset > endIndex() ||
              offset == endIndex() && isForwards()) {
            // move up as lower
            setOffset(offset - (endIndex() - startIndex()));
          }
          else if (offset >= startIndex()) {
            // move to target: count += first-offset + offset-index
            setValues(target, targetChildCount() + (offset - startIndex()));
          }
          // else: no change
        }
        // else: no change
      }
    }

    /**
     * This helper method provides caching functionality necessary to cut down
     * execution costs.
     */
    private int startIndex() {
      if (cachedStartIndex == -2) {
        cachedStartIndex = DOMToolkit.indexOf(startChild);
      }
      return cachedStartIndex;
    }

    /**
     * This helper method provides caching functionality necessary to cut down
     * execution costs.
     */
    private int endIndex() {
      if (cachedEndIndex == -2) {
        // Computed before the move, when endChild still sits in the parent.
        cachedEndIndex = 1 + DOMToolkit.indexOf(endChild);
      }
      return cachedEndIndex;
    }

    /**
     * This helper method provides caching functionality necessary to cut down
     * execution costs.
     */
    private int targetChildCount() {
      if (cachedTargetChildCount == -1) {
        // Counted before the range is appended, giving the offset where the pulled nodes begin.
        cachedTargetChildCount = DOMToolkit.getChildCount(target);
      }
      return cachedTargetChildCount;
    }
  }
}
