package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A list of ranges in document order that merges ranges added to it with those they overlap or
 * touch, and from which ranges can be cut out. add(int, Range) inserts without merging.
 */
public class RangeMergingList extends ArrayList<Range> {

  public RangeMergingList() {
  }

  private static short compare(Node a, int offsetA, Node b, int offsetB) {
    return BoundaryPoint.compareBoundaryPoints(a, offsetA, b, offsetB);
  }

  /**
   * Adds a copy of the range, merged with every range it overlaps or touches, at its place in
   * document order; null is ignored.
   */
  public boolean add(Range range) {
    if (range == null || range.getStartContainer() == null) {
      return false;
    }
    BoundaryContainer merged = new BoundaryContainer(range);
    int insertAt = size();
    for (int i = 0; i < size(); i++) {
      Range current = get(i);
      if (current == null) {
        continue;
      }
      short endToStart = compare(merged.getEndContainer(), merged.getEndOffset(), current.getStartContainer(), current.getStartOffset());
      short startToEnd = compare(merged.getStartContainer(), merged.getStartOffset(), current.getEndContainer(), current.getEndOffset());
      if (endToStart == BoundaryPoint.UNRELATED || startToEnd == BoundaryPoint.UNRELATED) {
        continue;
      }
      if (endToStart < 0) {
        // Lies wholly before the current range.
        insertAt = Math.min(insertAt, i);
        break;
      }
      if (startToEnd <= 0) {
        // Overlaps or touches: take the current range into the merged one.
        RangeToolkit.union(merged, current, merged);
        remove(i);
        i--;
        insertAt = Math.min(insertAt, i + 1);
      }
    }
    super.add(Math.min(insertAt, size()), merged);
    return true;
  }

  /**
   * Cuts the range out of the ranges of the list; ranges left empty are removed.
   */
  public void cut(Range cut) {
    if (cut == null || cut.getStartContainer() == null) {
      return;
    }
    for (int i = 0; i < size(); i++) {
      Range current = get(i);
      if (current == null || !RangeToolkit.intersects(current, cut) || cut.getCollapsed()) {
        continue;
      }
      remove(i);
      int added = 0;
      if (compare(current.getStartContainer(), current.getStartOffset(), cut.getStartContainer(), cut.getStartOffset()) < 0) {
        super.add(i + added, new BoundaryContainer(current.getStartContainer(), current.getStartOffset(), cut.getStartContainer(), cut.getStartOffset()));
        added++;
      }
      if (compare(cut.getEndContainer(), cut.getEndOffset(), current.getEndContainer(), current.getEndOffset()) < 0) {
        super.add(i + added, new BoundaryContainer(cut.getEndContainer(), cut.getEndOffset(), current.getEndContainer(), current.getEndOffset()));
        added++;
      }
      i += added - 1;
    }
  }

  /**
   * Returns true if the node lies inside one of the ranges.
   */
  public boolean containsNode(Node node) {
    for (int i = 0; i < size(); i++) {
      if (RangeToolkit.containsNode(get(i), node)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empties the list.
   */
  public void release() {
    clear();
  }
}
