package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Node;

/**
 * This edit operation splits an element into 2 subsequent elements of the same type.
 * The new element is a shallow clone to which the editor kit's clone rules are applied.
 */
public class NodeSplit extends AbstractSplit {
  /**
   * The editor kit, only set during an operation.
   */
  private XMLEditorKit     editorKit;

  /**
   * The internal adjustment operation is lazily initialized and reused
   * for as long as possible.
   */
  private Adjustment adjustment;

  /**
   * The node to be split.
   */
  Node container;

  /**
   * The count of children of the container node.
   */
  int childCount;

  /**
   * The parent node of the split node.
   */
  Node parent;

  /**
   * The offset at which to split the {@link #container}.
   */
  int offset;

  /**
   * The node inserted by this operation, which is a shallow clone of
   * the {@link #container}.
   */
   Node newNode;

  /**
   * The first of the two nodes after the split.
   * In case of an <b>insert after</b> operation, this is equal
   * to {@link #container}, in case of a <b>prepend before</b> operation
   * it is equal to {@link #newNode}.
   */
  private Node firstNode;

  /**
   * The second of the two nodes after the split.
   * In case of an <b>insert after</b> operation, this is equal
   * to {@link #newNode}, in case of a <b>prepend before</b> operation
   * it is equal to {@link #container}.
   */
  private Node secondNode;

  /**
   * The boundary point after the split operation, which is the result
   * of the operation.
   */
  private BoundaryPoint splitBoundary;

  /**
   * The operation's completed flag. Initially set to false, but set to true
   * during {@link #performEditOperation} if the operation was successful.
   */
  private boolean performed;

  /**
   * Construct a node split operation.
   */
  public NodeSplit() {
    // Without a kit, restriction checks and clone rules fail unless the kit is set first.
    this(null);
  }

  /**
   * Construct a node split operation with an associated editor kit.
   */
  public NodeSplit(XMLEditorKit kit) {
    super(kit, "Node Split");
  }

  /**
   * Return the node created by the split.
   */
  public Node getNewNode() {
    return newNode;
  }

  /**
   * Return the first node after the split. Please note that "first" is
   * not related to a "preserve first" flag as present in other editor
   * operations. It rather refers to the node before the split point.
   *
   * @return the first node after the split (related to position)
   * @see #getSecondNode
   * @see #getPosition
   */
  public Node getFirstNode() {
    return firstNode;
  }

  /**
   * Return the second node after the split. Please note that "second" is
   * not related to a "preserve first" flag as present in other editor
   * operations. It rather refers to the node after the split point.
   *
   * @return the second node after the split (related to position)
   * @see #getFirstNode
   * @see #getPosition
   */
  public Node getSecondNode() {
    return secondNode;
  }

  /**
   * Return a copy of the result point of this edit operation,
   * i.e. the boundary point after the split operation occurred,
   * or <code>null</code> if there is none.
   */
  public BoundaryPoint getSplitBoundary() {
    if (splitBoundary != null) {
      return new BoundaryPoint(splitBoundary);
    }
    else {
      return null;
    }
  }

  /**
   * Return whether this edit operation has completed execution.
   *
   * @return true if it has performed, false otherwise.
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

  /**
   * Split the element containing the position into two parts
   * and link in the resulting element node before or after it.
   * The element type of the new node will be the same as the one of the
   * split one.
   * The operation can be performed if the container node is a splittable
   * element.
   */
  public void performEditOperation() {

    // reset state
    reset();

    try {

      // shortcuts
      editorKit = getEditorKit();
      BoundaryPoint position = getPosition();
      boolean insertAfter = isInsertAfter();

      // check position
      if (position == null) {
        return;
      }
      else {
        // shortcuts
        container = position.getContainer();

        // check whether the node is splittable
        if (container == null ||
          container.getNodeType() != Node.ELEMENT_NODE) {
          // Only elements with a parent can be split, since the clone must be placed beside the
          // container.
          return;
        }
        else {
          parent = container.getParentNode();

          if (parent == null) {
            return;
          }
          else {
            childCount = DOMToolkit.getChildCount(container);
            offset = position.getOffset();
          }
        }
      }

      // check whether offset is splittable
      if (isSplittable()) {

        //
        // perform part starts here
        //

        // check whether allowed
        if (getIgnoreReadOnly() ||
           (!editorKit.isRestrictedNode(parent, true,
                                        RestrictionSet.NOT_EDITABLE) &&
           !editorKit.isRestrictedNode(container, true,
                                       RestrictionSet.NOT_EDITABLE))) {

          // clone node shallowly
          newNode = container.cloneNode(false);

          // apply the kit's clone rules
          editorKit.applyCloneRules(newNode);

          // ensure we have the required adjustment
          ensureAdjustment();

          // update boundary containers
          adjustment.check(getBoundaryContainerList());

          // perform type-dependent update operations
          if (insertAfter) {
            // append parts of container to clone
            Node reference = container.getChildNodes().item(offset);
            // Children from the offset to the end move to the clone, taken from the end backwards
            // so their order is kept.
            if (reference != null) {
              for (Node child = container.getLastChild();
                   child != null;
                   child = container.getLastChild()) {
                // With an offset equal to the child count, item() returns null and the clone stays
                // empty, which isSplittable allows only when empty elements are allowed.
                newNode.insertBefore(child, newNode.getFirstChild());
                // EXIT: boundary node moved, leave rest in container
                if (child == reference) {
                  break;
                }
              }
            }
            // insert clone as next sibling after container
            parent.insertBefore(newNode, container.getNextSibling());

            // determine boundary pointer
            ensureSplitBoundary();
            splitBoundary.setAfter(container);

            // record resulting nodes
            firstNode = container;
            secondNode = newNode;

          }
          else {
            // prepend parts before container to clone
            Node sibling;
            // Children before the offset move to the clone; at offset 0 item(-1) is null and
            // nothing moves.
            for (Node child = container.getChildNodes().item(offset - 1);
                 child != null;
                 child = sibling) {
              // retrieve sibling before insertion
              sibling = child.getPreviousSibling();
              // do not include boundary node since we prepend
              newNode.insertBefore(child, newNode.getFirstChild());
            }
            // insert clone as previous sibling of container
            parent.insertBefore(newNode, container);

            // adjust boundary container
            position.setOffset(0);

            // determine boundary pointer
            ensureSplitBoundary();
            splitBoundary.setBefore(container);

            // record resulting nodes
            firstNode = newNode;
            secondNode = container;
          }

          // properly set state
          performed = true;
        }

      }
      else {
        // operating on non-splittable or closed offset:
        // but at least return an updated version
        if (offset == 0) {
          // before start tag
          ensureSplitBoundary();
          // An offset at either end that cannot be split still reports a boundary just before or
          // after the element and counts as performed, with no DOM change.
          splitBoundary.setBefore(container);
          // mark as performed
          performed = true;
        }
        else if (offset == childCount) {
          // after end tag
          ensureSplitBoundary();
          splitBoundary.setAfter(container);
          // mark as performed
          performed = true;
        }
      }
    }
    finally {
      // clear state
      clearState();
    }
  }

  /**
   * Uses the same fields as performEditOperation, so it resets results and clears temporary state,
   * discarding any previous result.
   */
  public boolean canBePerformed() {

      // reset state
      reset();

      try {

      // shortcuts
      editorKit = getEditorKit();
      BoundaryPoint position = getPosition();

      // check position
      if (position == null) {
          return false;
      }
      else {
          // shortcuts
          container = position.getContainer();

          // check whether the node is splittable
          if (container == null ||
              container.getNodeType() != Node.ELEMENT_NODE) {
              return false;
          }
          else {
              parent = container.getParentNode();

              if (parent == null) {
                  return false;
              }
              else {
                  childCount = DOMToolkit.getChildCount(container);
                  offset = position.getOffset();
              }
          }
      }

      // check whether offset is splittable
      if (isSplittable()) {

          // check whether allowed
          if (getIgnoreReadOnly() ||
              (!editorKit.isRestrictedNode(parent, true,
                                           RestrictionSet.NOT_EDITABLE) &&
               !editorKit.isRestrictedNode(container, true,
                                           RestrictionSet.NOT_EDITABLE))) {

              return true;
          } else {
              return false;
          }
      }
      else {
          // operating on non-splittable or closed offset:
          // but at least return an updated version
          if (offset == 0) {
              // before start tag
              return true;
          }
          else if (offset == childCount) {
              // after end tag
              return true;
          } else {
              return false;
          }
      }
    }
    finally {
        // clear state
        clearState();
    }
  }

  /**
   * Return whether the container may be split at the offset.
   *
   * @return <code>true</code> if the offset lies strictly inside the container's
   * children, or, if empty elements are allowed, anywhere within or at the
   * bounds of its children; <code>false</code> otherwise.
   */
  private boolean isSplittable() {
    // empty parts are only allowed if empty elements are allowed
    if (isAllowEmptyElements()) {
      // Example with 3 children: empty parts allowed permit offsets 0 to 3, otherwise only 1 and
      // 2.
      return offset >= 0 && offset <= childCount;
    }
    else {
      return offset > 0 && offset < childCount;
    }
  }

  /**
   * Resets the result state before each execution.
   */
  private final void reset() {
    // initialize state
    newNode = null;
    firstNode = null;
    secondNode = null;
    splitBoundary = null;
    // initialize state
    performed = false;
  }

  /**
   * Clears the temporary variables after each execution,
   * so that they may be garbage collected.
   */
  private final void clearState() {
    // Temporary fields are cleared on every exit; newNode, firstNode and secondNode stay as the
    // result.
    editorKit = null;
    container = null;
    parent = null;
  }

  /**
   * This helper method ensures that the field {@link #adjustment}
   * is instantiated.
   */
  private final void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  /**
   * This helper method ensures that the field {@link #splitBoundary}
   * is instantiated.
   */
  private final void ensureSplitBoundary() {
    if (splitBoundary == null) {
      splitBoundary = new BoundaryPoint();
    }
  }

  /**
   * This sub class implements the modification of
   * boundary containers in reaction to a split
   * done by an instance of the outer class.
   */
  final class Adjustment extends AbstractAdjustment {
    /**
     * The index is cached so that it only needs to be recalculated
     * when necessary.
     */
    private int cachedIndex;

    /**
     * Check the given list of boundary containers and modify
     * them according to the split.
     *
     * @param boundaryContainerList The list of boundary containers to be checked.
     */
    public void check(List boundaryContainerList) {
      // reset cached values that might be old by now
      cachedIndex = -2;

      // delegate work to superclass
      super.check(boundaryContainerList);
    }

    protected void adjust() {
      // shortcut
      Node container = getContainer();

      // determine whether insertion behind container or prepended
      if (NodeSplit.this.isInsertAfter()) {
        // insert after container
        if (container == NodeSplit.this.container) {
          // we have a match
          int offset = getOffset();
          // compare child offset with offset of modification
          if (offset > NodeSplit.this.offset ||
            offset == NodeSplit.this.offset && isForwards()) {
            // move to new node: offset-compensation
            setValues(newNode, offset - NodeSplit.this.offset);
          }
          // else no change
        }
        else if (container == parent) {
          // unchanged so far
          int offset = getOffset();
          // compare sibling index with sibling index threshold
          if (offset > containerIndex()) {
            // Points after the container in the parent shift by one, because the clone is inserted
            // right after it.
            setOffset(offset + 1);
          }
          // else: unaffected relative to threshold
        }
        // else unaffected completely
      }
      else {
        // prepend before container
        if (container == NodeSplit.this.container) {
          // we have a match
          int offset = getOffset();
          // When prepending, points at or after the split remain in the container, shifted left by
          // the split offset; earlier points keep their offset in the clone.
          if (offset >= NodeSplit.this.offset &&
            (offset != NodeSplit.this.offset || isForwards())) {
            setOffset(offset - NodeSplit.this.offset);
          }
          else {
            // now refers to new sibling
            // keeps old offset
            setContainer(newNode);
          }
        }
        else if (container == parent) {
          // unchanged so far
          int offset = getOffset();
          // compare sibling index with sibling index threshold
          if (offset > containerIndex()) {
            // A point exactly at the container's index now falls before the clone, so only later
            // points shift.
            setOffset(offset + 1);
          }
          // else: unaffected relative to threshold
        }
        // else unaffected completely
      }
    }

    /**
     * This helper method provides caching functionality necessary to cut
     * down execution costs.
     */
    private int containerIndex() {
      if (cachedIndex == -2) {
        // Computed before the clone is inserted, since adjust() runs first.
        cachedIndex = DOMToolkit.indexOf(NodeSplit.this.container);
      }
      return cachedIndex;
    }

    /**
     * Resolve whether to adjust forwards using the operation's adjustment
     * direction, falling back to the general behaviour if it is the default.
     *
     * @return <code>true</code> if adjusting forwards, <code>false</code> otherwise.
     */
    protected boolean isForwards() {
      int adjustmentDirection = NodeSplit.this.getAdjustmentDirection();

      // Direction 0 defers to the base class; 1 means forwards and any other value means
      // backwards.
      if (adjustmentDirection == 0) {
        return super.isForwards();
      }
      else {
        return adjustmentDirection == 1;
      }
    }
  }
}
