package com.dallator.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A set of document positions given as disjoint ranges in document order: ranges can be added
 * (merging with those they overlap or touch) and subtracted, and the set can be asked whether it
 * covers a range or a node.
 */
public class RangeSet {

  private final RangeMergingList ranges = new RangeMergingList();

  public RangeSet() {
  }

  public RangeSet(Range range) {
    add(range);
  }

  public RangeSet(Range[] ranges) {
    addAll(ranges);
  }

  public void add(Range range) {
    ranges.add(range);
  }

  public void addAll(Range[] ranges) {
    if (ranges != null) {
      for (int i = 0; i < ranges.length; i++) {
        add(ranges[i]);
      }
    }
  }

  /**
   * Removes the positions of the range from the set.
   */
  public void sub(Range range) {
    ranges.cut(range);
  }

  /**
   * Removes the positions from (startContainer, startOffset) to (endContainer, endOffset).
   */
  public void sub(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    ranges.cut(new BoundaryContainer(startContainer, startOffset, endContainer, endOffset));
  }

  public boolean isEmpty() {
    return ranges.isEmpty();
  }

  /**
   * Returns true if the set holds a range that is not collapsed.
   */
  public boolean hasContent() {
    for (int i = 0; i < ranges.size(); i++) {
      if (!ranges.get(i).getCollapsed()) {
        return true;
      }
    }
    return false;
  }

  public Range getFirstRange() {
    return ranges.isEmpty() ? null : ranges.get(0);
  }

  public Range getLastRange() {
    return ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
  }

  /**
   * Returns copies of the ranges in document order.
   */
  public BoundaryContainer[] toArray() {
    BoundaryContainer[] array = new BoundaryContainer[ranges.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = new BoundaryContainer(ranges.get(i));
    }
    return array;
  }

  /**
   * Returns true if one range of the set covers the whole range from (startContainer,
   * startOffset) to (endContainer, endOffset).
   */
  public boolean contains(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    BoundaryContainer range = new BoundaryContainer(startContainer, startOffset, endContainer, endOffset);
    for (int i = 0; i < ranges.size(); i++) {
      if (RangeToolkit.contains(ranges.get(i), range)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the node lies wholly inside one range of the set.
   */
  public boolean containsNode(Node node) {
    for (int i = 0; i < ranges.size(); i++) {
      if (RangeToolkit.containsNode(ranges.get(i), node)) {
        return true;
      }
    }
    return false;
  }
}
