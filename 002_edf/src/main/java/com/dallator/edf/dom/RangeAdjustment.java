package com.dallator.edf.dom;

import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Moves the boundary points that lie strictly between a start and an end position to one of the
 * two: to the end when forwards, else to the start. Used to take points out of content that is
 * about to be removed.
 */
public class RangeAdjustment extends AbstractAdjustment {

  private Node startContainer;
  private int startOffset;
  private Node endContainer;
  private int endOffset;
  private boolean forwards;

  /**
   * Sets the start position before the node, or behind it if after is true.
   */
  public void setStart(Node node, boolean after) {
    BoundaryPoint point = after ? BoundaryPoint.createAfter(node) : BoundaryPoint.createBefore(node);
    setStart(point.getContainer(), point.getOffset());
  }

  public void setStart(Node container, int offset) {
    startContainer = container;
    startOffset = offset;
  }

  /**
   * Sets the end position before the node, or behind it if after is true.
   */
  public void setEnd(Node node, boolean after) {
    BoundaryPoint point = after ? BoundaryPoint.createAfter(node) : BoundaryPoint.createBefore(node);
    setEnd(point.getContainer(), point.getOffset());
  }

  public void setEnd(Node container, int offset) {
    endContainer = container;
    endOffset = offset;
  }

  /**
   * Sets whether the points go to the end (true) or to the start.
   */
  public void setForwards(boolean forwards) {
    this.forwards = forwards;
  }

  public boolean getForwards() {
    return forwards;
  }

  protected void adjust() {
    if (startContainer == null || endContainer == null) {
      return;
    }
    Node container = getContainer();
    int offset = getOffset();
    short afterStart = BoundaryPoint.compareBoundaryPoints(container, offset, startContainer, startOffset);
    short beforeEnd = BoundaryPoint.compareBoundaryPoints(container, offset, endContainer, endOffset);
    if (afterStart > 0 && afterStart != BoundaryPoint.UNRELATED && beforeEnd < 0) {
      if (forwards) {
        setValues(endContainer, endOffset);
      }
      else {
        setValues(startContainer, startOffset);
      }
    }
  }
}
