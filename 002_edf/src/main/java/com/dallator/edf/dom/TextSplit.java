/*
 * Splits a character-data node at the position returned by getPosition. Normally the text is cut
 * into two sibling nodes. When empty elements are not allowed and the position is at the very
 * start or end, only a split boundary before or after the node is computed and the DOM is left
 * unchanged. performEditOperation fills the transient fields node, offset and parentNode, sets
 * mode, and runs the inner Adjustment over the split point plus the list from getUpdateList. The
 * finally block clears those transient fields and the list even if an exception is thrown. The two
 * halves, the new node and the split boundary stay readable until the next call resets them.
 */
package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextSplit extends AbstractSplit {
  /**
   * The mode constants tell Adjustment.adjust which kind of split has just been made.
   */
  private static final int SPLIT_MIDDLE = 0;
  private static final int SPLIT_BEFORE = 1;
  private static final int SPLIT_AFTER = 2;

  CharacterData node;
  CharacterData newNode;
  int offset;
  Node parentNode;
  private Node firstNode,secondNode;
  private BoundaryPoint splitBoundary;
  private boolean performed;

  int mode;
  
  private Adjustment adjustment;

  /**
   * Reused between calls and emptied by clearState after each operation.
   */
  ArrayList updateList;
  
  public TextSplit() {
    this(null);
  }

  public TextSplit(XMLEditorKit editorKit) {
    super(editorKit,"Text Split");
  }

  public CharacterData getNewNode() {
    return newNode;
  }

  public Node getFirstNode() {
    return firstNode;
  }

  public Node getSecondNode() {
    return secondNode;
  }

  public BoundaryPoint getSplitBoundary() {
    // A new BoundaryPoint is built on each call, so callers never receive the stored object
    // itself.
    if (splitBoundary != null) {
      return new BoundaryPoint(splitBoundary);
    }
    return null;
  }

  public boolean hasBeenPerformed() {
    return performed;
  }

  public void performEditOperation() {
    resetState();
    try {
      BoundaryPoint splitPoint = getPosition();
      if (splitPoint != null) {
        node = (CharacterData)splitPoint.getContainer();
        offset = splitPoint.getOffset();
        if (node != null) {
          parentNode = node.getParentNode();
          XMLEditorKit editorKit = getEditorKit();
          if ((parentNode != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parentNode,true, RestrictionSet.NOT_EDITABLE))) {
            initUpdateList();
            updateList.add(splitPoint);
            // With empty elements allowed, the text is cut even at offset 0 or at the end, so one
            // half may be an empty node.
            if (isAllowEmptyElements()) {
              splitText();
            }
            else if (offset <= 0) {
              ensureSplitBoundary();
              splitBoundary.setBefore(node);
              ensureAdjustment();
              mode = SPLIT_BEFORE;
              adjustment.check(updateList);
            }
            else if (offset >= node.getLength()) {
              ensureSplitBoundary();
              splitBoundary.setAfter(node);
              ensureAdjustment();
              mode = SPLIT_AFTER;
              adjustment.check(updateList);

            }
            else {
              splitText();
            }
            // This is set for all three branches, including those that leave the DOM unchanged.
            performed = true;
          }
        }
      }
    }
    finally {
      clearState();
    }
  }

  public boolean canBePerformed() {
    BoundaryPoint splitPoint = getPosition();
    if (splitPoint != null) {
      Node startNode = splitPoint.getContainer();
      if (startNode != null) {
        Node parent = startNode.getParentNode();
        XMLEditorKit editorKit = getEditorKit();
        if ((parent != null) && (getIgnoreReadOnly() || !editorKit.isRestrictedNode(parent,true, RestrictionSet.NOT_EDITABLE))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Splitting "hello" at offset 2 inserts "llo" as a new sibling right after the node, then
   * shortens the node to "he". The split boundary lies between the two halves.
   */
  private void splitText() {
    ensureSplitBoundary();
    splitBoundary.setAfter(node);
    String stringValue = node.getData();
    // A shallow clone keeps the original node's type for the second half.
    newNode = (CharacterData)node.cloneNode(false);
    newNode.setData(stringValue.substring(offset));
    // When the node is the last child, its next sibling is null and insertBefore appends the new
    // node.
    parentNode.insertBefore(newNode,node.getNextSibling());
    ensureAdjustment();
    mode = SPLIT_MIDDLE;
    // check runs before the node is truncated, so the node still holds its full text while
    // positions in it are examined.
    adjustment.check(updateList);
    node.setData(stringValue.substring(0,offset));
    firstNode = node;
    secondNode = newNode;
  }

  private void resetState() {
    newNode = null;
    firstNode = null;
    secondNode = null;
    splitBoundary = null;
    performed = false;
  }

  private void clearState() {
    node = null;
    parentNode = null;
    if (updateList != null) {
      updateList.clear();
    }
  }

  private void initUpdateList() {
    if (updateList == null) {
      updateList = new ArrayList();
    }
    else {
      updateList.clear();
    }
    List list = getUpdateList();
    if (list != null) {
      // The whole list is added as one element, not its individual entries.
      updateList.add(list);
    }
  }

  private void ensureAdjustment() {
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

  private void ensureSplitBoundary() {
    if (splitBoundary == null) {
      splitBoundary = new BoundaryPoint();
    }
  }

  final class Adjustment extends AbstractAdjustment {
    private int cachedIndex;
    
    public void check(List list) {
      // -2 marks the index as not yet computed
      cachedIndex = -2;
      super.check(list);
    }

    protected void adjust() {
      Node container = getContainer();
      switch (mode) {
      case SPLIT_MIDDLE:
        if (container == node) {
          int i = getOffset();
          // With "hello" split at 2, position 4 becomes offset 2 in the new node. Position 2
          // itself moves only when the adjustment runs forwards.
          if ((i > offset) || ((i == offset) && isForwards())) {
            setValues(newNode,i - offset);
          }
        }
        else if (container == parentNode) {
          int i = getOffset();
          // The new sibling follows the node, so the node's own index is unchanged and parent
          // offsets after it grow by one.
          if (i > getNodeIndex()) {
            setOffset(i + 1);
          }
        }
        break;
      case SPLIT_BEFORE:
        if ((container == node) && (getOffset() == 0)) {
          // A position at the start of the node becomes the parent position at the node's index,
          // just before it.
          setValues(node.getParentNode(),getNodeIndex());
        }
        break;
      case SPLIT_AFTER:
        if ((container == node) && (getOffset() == node.getLength())) {
          // A position at the node's end becomes the parent position just after the node.
          setValues(node.getParentNode(),getNodeIndex() + 1);
        }
        break;
      }
    }

    private int getNodeIndex() {
      if (cachedIndex == -2) {
        cachedIndex = DOMToolkit.indexOf(node);
      }
      return cachedIndex;
    }
    
    protected boolean isForwards() {
      // A direction of 0 falls back to the inherited rule. A direction of 1 means forwards, and
      // any other value means backwards.
      int direction = getAdjustmentDirection();
      if (direction == 0) {
        return super.isForwards();
      }
      return direction == 1;
    }
  }
}
