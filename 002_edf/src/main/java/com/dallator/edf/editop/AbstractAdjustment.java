package com.dallator.edf.editop;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Keeps boundary points valid across one DOM change. An operation calls check with its boundary
 * container list right before (or after, as the subclass is written) it changes the DOM; check
 * visits every boundary point of the list, of the ranges in it and of nested lists, and calls
 * adjust for each. adjust reads the visited point with getContainer, getOffset and isForwards and
 * moves it with setContainer, setOffset and setValues.
 * <p>
 * Locked points and ranges are skipped: they are anchored to nodes and follow the DOM by
 * themselves. A plain DOM range leans backwards at both ends (content inserted at a boundary
 * stays outside the range), as live DOM ranges do.
 */
public abstract class AbstractAdjustment {

  private Node container;
  private int offset;
  private boolean forwards;
  private boolean changed;

  /**
   * Adjusts the visited point; called once for every point.
   */
  protected abstract void adjust();

  /**
   * Visits the boundary points of the list: BoundaryPoint entries, the start and end of Range
   * entries and the entries of nested lists and arrays. A null list is allowed.
   */
  public void check(List list) {
    if (list == null) {
      return;
    }
    int size = list.size();
    for (int i = 0; i < size; i++) {
      Object entry = list.get(i);
      if (entry == list) {
        continue;
      }
      if (entry instanceof BoundaryPoint) {
        check((BoundaryPoint) entry);
      }
      else if (entry instanceof BoundaryContainer) {
        check((BoundaryContainer) entry);
      }
      else if (entry instanceof Range) {
        check((Range) entry);
      }
      else if (entry instanceof List) {
        check((List) entry);
      }
      else if (entry instanceof Object[]) {
        // arrays of ranges, such as selection lists
        check(java.util.Arrays.asList((Object[]) entry));
      }
    }
  }

  /**
   * Adjusts one boundary point.
   */
  public void check(BoundaryPoint point) {
    if (point == null || point.isLocked() || point.getContainer() == null) {
      return;
    }
    if (visit(point.getContainer(), point.getOffset(), point.isForwards())) {
      point.setValues(container, offset);
    }
  }

  /**
   * Adjusts the start and end point of a boundary container.
   */
  public void check(BoundaryContainer range) {
    if (range == null || range.isLocked()) {
      return;
    }
    check(range.getStartBoundaryPoint());
    check(range.getEndBoundaryPoint());
  }

  /**
   * Adjusts the start and end of a DOM range.
   */
  public void check(Range range) {
    if (range == null) {
      return;
    }
    if (range instanceof BoundaryContainer) {
      check((BoundaryContainer) range);
      return;
    }
    Node startContainer = range.getStartContainer();
    int startOffset = range.getStartOffset();
    Node endContainer = range.getEndContainer();
    int endOffset = range.getEndOffset();
    boolean startChanged = visit(startContainer, startOffset, false);
    if (startChanged) {
      startContainer = container;
      startOffset = offset;
    }
    boolean endChanged = visit(endContainer, endOffset, false);
    if (endChanged) {
      endContainer = container;
      endOffset = offset;
    }
    if (startChanged || endChanged) {
      // set the end first when the range moves forwards, so the range is never inverted
      if (BoundaryPoint.compareBoundaryPoints(startContainer, startOffset, range.getEndContainer(), range.getEndOffset()) > 0) {
        range.setEnd(endContainer, endOffset);
        range.setStart(startContainer, startOffset);
      }
      else {
        range.setStart(startContainer, startOffset);
        range.setEnd(endContainer, endOffset);
      }
    }
  }

  private boolean visit(Node container, int offset, boolean forwards) {
    this.container = container;
    this.offset = offset;
    this.forwards = forwards;
    this.changed = false;
    adjust();
    return changed;
  }

  // ---------------------------------------------------------------------------
  // Access to the visited point
  // ---------------------------------------------------------------------------

  protected Node getContainer() {
    return container;
  }

  protected int getOffset() {
    return offset;
  }

  /**
   * Returns true if the visited point leans forwards: content inserted at it goes in front of it.
   */
  protected boolean isForwards() {
    return forwards;
  }

  protected void setContainer(Node container) {
    this.container = container;
    changed = true;
  }

  protected void setOffset(int offset) {
    this.offset = offset;
    changed = true;
  }

  protected void setValues(Node container, int offset) {
    this.container = container;
    this.offset = offset;
    changed = true;
  }
}
