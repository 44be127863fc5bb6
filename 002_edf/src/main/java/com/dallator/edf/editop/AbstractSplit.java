package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Base of the operations that split a node at a position into two nodes.
 */
public abstract class AbstractSplit extends EditOperation {

  private BoundaryPoint position;
  private boolean insertAfter = true;
  private boolean allowEmptyElements;
  private boolean normalizePosition;
  private int adjustmentDirection;

  public AbstractSplit() {
    this(null, null);
  }

  public AbstractSplit(XMLEditorKit editorKit, String defaultPresentationName) {
    super(editorKit, defaultPresentationName);
  }

  /**
   * Returns the position between the two parts after the split, or null before a split.
   */
  public abstract BoundaryPoint getSplitBoundary();

  /**
   * Sets the split position.
   */
  public void setPosition(BoundaryPoint position) {
    this.position = position;
  }

  public void setPosition(Node container, int offset) {
    setPosition(new BoundaryPoint(container, offset));
  }

  /**
   * Sets the split position before (after is false) or behind the node.
   */
  public void setPosition(Node node, boolean after) {
    setPosition(after ? BoundaryPoint.createAfter(node) : BoundaryPoint.createBefore(node));
  }

  public BoundaryPoint getPosition() {
    return position;
  }

  /**
   * Sets whether the new node takes the part after the position (true) or before it.
   */
  public void setInsertAfter(boolean insertAfter) {
    this.insertAfter = insertAfter;
  }

  public boolean isInsertAfter() {
    return insertAfter;
  }

  /**
   * Sets whether a split at the very start or end of a node may leave an empty node.
   */
  public void setAllowEmptyElements(boolean allowEmptyElements) {
    this.allowEmptyElements = allowEmptyElements;
  }

  public boolean isAllowEmptyElements() {
    return allowEmptyElements;
  }

  /**
   * Sets whether the position is first moved to the node to be split.
   */
  public void setNormalizePosition(boolean normalizePosition) {
    this.normalizePosition = normalizePosition;
  }

  public boolean isNormalizePosition() {
    return normalizePosition;
  }

  /**
   * Sets how points at the split position move: 0 as each point leans, 1 forwards (into the
   * second node), 2 backwards (they stay in the first node).
   */
  public void setAdjustmentDirection(int adjustmentDirection) {
    this.adjustmentDirection = adjustmentDirection;
  }

  public int getAdjustmentDirection() {
    return adjustmentDirection;
  }
}
