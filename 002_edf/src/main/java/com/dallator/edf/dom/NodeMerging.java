package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * This edit operator merges two element nodes that are sibling nodes.
 * Can only be performed if the second node is the next sibling
 * node of the first.
 * The merge operation removes the node to be deleted, then moves all of its
 * children into the node to be preserved.
 */
public class NodeMerging extends AbstractMerge {
  /**
   * The parent of the deleted node, which is set during
   * {@link #performEditOperation} and set to null
   * when the operation is finished, so that it may be garbage collected.
   */
  Node parentOfDeleted;

  /**
   * The first of the two nodes to be merged.
   */
  Node firstNode;

  /**
   * The second of the two nodes to be merged.
   */
  Node secondNode;

  /**
   * The operation's completed field. Initially set to false, but set to true
   * during {@link #performEditOperation} if the operation was successful.
   */
  private boolean performed;

  /**
   * The internal adjustment operation is lazily initialized and reused
   * for as long as possible.
   */
  private Adjustment adjustment;

  /**
   * Construct an empty node merging operator.
   */
  public NodeMerging() {
    // Without a kit, restriction checks in performEditOperation fail unless read-only is ignored.
    this(null);
  }

  /**
   * Construct a node merging operator with an associated
   * {@link com.dallator.edf.XMLEditorKit}.
   *
   * @param kit The editor kit to be affected by this operation.
   */
  public NodeMerging(XMLEditorKit kit) {
    super(kit, "Node Merging");
  }

  /**
   * Set the first node which will be merged.
   *
   * @param firstNode The first node which will be merged.
   */
  public void setFirstNode(Node firstNode) {
    this.firstNode = firstNode;
  }

  /**
   * Return the first node which is the first parameter to the merge operation.
   *
   * @return The current first node which will be merged.
   */
  public Node getFirstNode() {
    return firstNode;
  }

  /**
   * Set the second node which will be merged.
   *
   * @param secondNode The second node which will be merged.
   */
  public void setSecondNode(Node secondNode) {
    this.secondNode = secondNode;
  }

  /**
   * Return the second node which is the second parameter to the merge operation.
   *
   * @return The current second node which will be merged.
   */
  public Node getSecondNode() {
    return secondNode;
  }

  /**
   * Return whether this edit operation has successfully performed, false otherwise.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Return the node which will be preserved. This method depends on the value
   * of {@link #isPreserveFirst}.
   *
   * @return The node which will be preserved.
   */
  public Node getNodeToBePreserved() {
    // Which node survives depends only on isPreserveFirst, independent of document order; with it
    // false the first node is removed and its children are prepended to the second.
    if (isPreserveFirst()) {
      return firstNode;
    }
    else {
      return secondNode;
    }
  }

  /**
   * Return the node which will be deleted. This method depends on the value
   * of {@link #isPreserveFirst}.
   *
   * @return The node which will be deleted.
   */
  public Node getNodeToBeDeleted() {
    if (isPreserveFirst()) {
      return secondNode;
    }
    else {
      return firstNode;
    }
  }

  /**
   * Move the content of the node to be deleted into the node
   * to be preserved and delete the former node.
   * This operation can be performed if and only if the pre-condition
   * <code>canBePerformed()</code> holds, i.e., both
   * {@link #getFirstNode first}
   * and {@link #getSecondNode second} node must be element nodes and
   * must be adjacent to each other.
   */
  public void performEditOperation() {
    // reset state
    clearPerformed();

    // shortcuts
    Node nodeToBePreserved;
    Node nodeToBeDeleted;

    try {
      // check pre-conditions
      if (firstNode != null &&
        secondNode != null &&
        firstNode.getNodeType() == Node.ELEMENT_NODE &&
        secondNode.getNodeType() == Node.ELEMENT_NODE &&
        firstNode.getNextSibling() == secondNode) {

        // shortcuts
        XMLEditorKit editorKit = getEditorKit();
        // Both nodes must be adjacent element siblings; the preserved node is checked with the
        // true flag and the deleted one with false, the two-argument meaning being defined by the
        // kit.
        nodeToBePreserved = getNodeToBePreserved();
        nodeToBeDeleted = getNodeToBeDeleted();

        // check whether allowed
        if (getIgnoreReadOnly() ||
          !editorKit.isRestrictedNode(nodeToBePreserved, true,
                                      RestrictionSet.NOT_EDITABLE) &&
          !editorKit.isRestrictedNode(nodeToBeDeleted, false,
                                      RestrictionSet.NOT_EDITABLE)) {

          // retrieve and cache shared parent
          parentOfDeleted = nodeToBeDeleted.getParentNode();

          // ensure we have the required adjustment
          ensureAdjustment();
          // update boundary containers
          adjustment.check(getBoundaryContainerList());

          // detach deleted node
          parentOfDeleted.removeChild(nodeToBeDeleted);

          // insert children of deleted node into preserved node
          if (isPreserveFirst()) {
            // append every child of the deleted node
            // to the preserved node
            while (nodeToBeDeleted.hasChildNodes()) {
              // Boundary containers are adjusted before the DOM changes because adjust() reads the
              // deleted node's index and the first node's child count from the unchanged tree.
              nodeToBePreserved.appendChild(nodeToBeDeleted.getFirstChild());
            }
          }
          else {
            // insert every child of the deleted node
            // before the first child of the preserved node
            Node reference = nodeToBePreserved.getFirstChild();
            while (nodeToBeDeleted.hasChildNodes()) {
              // The reference is taken once, so children keep their order: each is inserted before
              // the preserved node's original first child, or appended when that is null.
              nodeToBePreserved.insertBefore(nodeToBeDeleted.getFirstChild(),
                                             reference);
            }
          }

          // set state
          performed = true;
        }
      }
    }
    finally {
      // clear state
      clearParentOfDeleted();
    }
  }

  /**
   * Mirrors the pre-conditions and restriction checks of performEditOperation without changing
   * anything.
   */
  public boolean canBePerformed() {
    // shortcuts
    Node nodeToBePreserved;
    Node nodeToBeDeleted;

    // check pre-conditions
    if (firstNode != null &&
      secondNode != null &&
      firstNode.getNodeType() == Node.ELEMENT_NODE &&
      secondNode.getNodeType() == Node.ELEMENT_NODE &&
      firstNode.getNextSibling() == secondNode) {

      // shortcuts
      XMLEditorKit editorKit = getEditorKit();
      nodeToBePreserved = getNodeToBePreserved();
      nodeToBeDeleted = getNodeToBeDeleted();

      // check whether allowed
      if (getIgnoreReadOnly() ||
        !editorKit.isRestrictedNode(nodeToBePreserved, true,
                                    RestrictionSet.NOT_EDITABLE) &&
          !editorKit.isRestrictedNode(nodeToBeDeleted, false,
                                      RestrictionSet.NOT_EDITABLE)) {

        return true;
      }
    }

    // no case above matched
    return false;
  }

  /**
   * Clear the completed flag which tells
   * whether this operation has been performed.
   */
  private final void clearPerformed() {
    performed = false;
  }

  /**
   * Clear internal reference to the parent of the deleted node,
   * so that it may be garbage collected.
   */
  private final void clearParentOfDeleted() {
    // Cleared in a finally block so an exception during the move still drops the reference.
    parentOfDeleted = null;
  }

  /**
   * Ensure that {@link #adjustment} has been set.
   */
  private final void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  /**
   * This sub class implements the modification of
   * boundary containers in reaction to a merging
   * done by an instance of the outer class.
   */
  final class Adjustment extends AbstractAdjustment {
    /**
     * The first child count is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedFirstChildCount;

    /**
     * The second index is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedSecondIndex;

    /**
     * Check the given list of boundary containers and modify
     * them according to the merging.
     *
     * @param boundaryContainerList The list of boundary containers to be checked.
     */
    public void check(List boundaryContainerList) {
      // reset cached values that might be old by now
      cachedFirstChildCount = -1;
      // Sentinels differ because a child count may be 0 but never -1, while indexOf is assumed to
      // never return -2.
      cachedSecondIndex = -2;

      // delegate work to superclass
      super.check(boundaryContainerList);
    }

    protected void adjust() {
      // shortcut
      Node container = getContainer();

      if (NodeMerging.this.isPreserveFirst()) {
        // Example with first kept: first has 3 children and a point is in second at offset 1; it
        // becomes first at offset 4.
        if (container == secondNode) {
          // offset relative to firstNode now
          setValues(firstNode, firstChildCount() + getOffset());
        }
        else if (container == parentOfDeleted) {
          // parent of deleted: update index if necessary
          int offset = getOffset();
          // Points in the parent after the removed second node shift down by one; a point exactly
          // at its index moves to the end of first's old content.
          if (offset > secondIndex()) {
            // move one child back (deletion of second)
            setOffset(offset - 1);
          }
          else if (offset == secondIndex()) {
            // point to the end of firstNode's former content
            setValues(firstNode, firstChildCount());
          }
          // else no change as lower than index
        }
      }
      else {
        // With second kept, points in first keep their offset because first's children become the
        // leading children of second.
        if (container == firstNode) {
          // refer to secondNode now (representing first)
          setContainer(secondNode);
        }
        else if (container == secondNode) {
          // offset relative to second (which has increased by the number
          // of first's children)
          setOffset(getOffset() + firstChildCount());
        }
        else if (container == parentOfDeleted) {
          // parent of deleted: update index if necessary
          int offset = getOffset();
          // The equality branch reads cachedSecondIndex directly, relying on secondIndex() having
          // filled it in the comparison just before.
          if (offset > secondIndex()) {
            // move one child back (deletion of first)
            setOffset(offset - 1);
          }
          else if (offset == cachedSecondIndex) {
            // offset now relative to secondNode
            setValues(secondNode, firstChildCount());
          }
          // else no change as lower than index
        }
      }
    }

    /**
     * This helper method provides caching functionality necessary to cut down
     * execution costs.
     */
    private int firstChildCount() {
      if (cachedFirstChildCount == -1) {
        // Counted before any child is moved, since adjust() runs before the merge.
        cachedFirstChildCount = DOMToolkit.getChildCount(firstNode);
      }

      return cachedFirstChildCount;
    }

    /**
     * This helper method provides caching functionality necessary to cut down
     * execution costs.
     */
    private int secondIndex() {
      if (cachedSecondIndex == -2) {
        cachedSecondIndex = DOMToolkit.indexOf(secondNode);
      }

      return cachedSecondIndex;
    }
  }
}
