package com.dallator.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A condition on how a range lies relative to a section, as allowed places of the range's start
 * and of its end. A place is one of
 * 1 before the section, 2 at its start, 3 inside it, 4 at its end, 5 after it;
 * a condition is an interval [min, max] of places, with 0, 0 for no condition.
 */
public final class RangeRelation {

  public static final int BEFORE = 1;
  public static final int AT_START = 2;
  public static final int INSIDE = 3;
  public static final int AT_END = 4;
  public static final int AFTER = 5;

  /**
   * The section starts within the range (its boundaries included): the range starts before or at
   * the section's start and ends at or after it.
   */
  public static final RangeRelation START_INSIDE = new RangeRelation(BEFORE, AT_START, AT_START, AFTER);

  /** Range and section share a place. */
  public static final RangeRelation INTERSECTION = new RangeRelation(BEFORE, AT_END, AT_START, AFTER);

  /**
   * Both boundaries of the section lie outside the range (or on its boundaries): the section
   * holds the whole range.
   */
  public static final RangeRelation BOTH_OUTSIDE = new RangeRelation(AT_START, AT_END, AT_START, AT_END);

  private final int startMin;
  private final int startMax;
  private final int endMin;
  private final int endMax;

  public RangeRelation(int startMin, int startMax, int endMin, int endMax) {
    this.startMin = startMin;
    this.startMax = startMax;
    this.endMin = endMin;
    this.endMax = endMax;
  }

  /**
   * Returns true if the range lies relative to the section range as this relation allows. With
   * endOverlaps false, a non-collapsed range that ends exactly at the section start does not
   * reach into it.
   */
  public boolean matches(Range range, Range section, boolean endOverlaps) {
    int startPlace = place(range.getStartContainer(), range.getStartOffset(), section);
    int endPlace = place(range.getEndContainer(), range.getEndOffset(), section);
    if (!endOverlaps && endPlace == AT_START && !range.getCollapsed() && !section.getCollapsed()) {
      endPlace = BEFORE;
    }
    return accepts(startMin, startMax, startPlace, section) && accepts(endMin, endMax, endPlace, section);
  }

  private static boolean accepts(int min, int max, int place, Range section) {
    if (min == 0 && max == 0) {
      return true;
    }
    if (place >= min && place <= max) {
      return true;
    }
    // In a collapsed section the start is also the end.
    return section.getCollapsed() && (place == AT_START || place == AT_END)
        && (AT_START >= min && AT_START <= max || AT_END >= min && AT_END <= max);
  }

  private static int place(Node node, int offset, Range section) {
    int toStart = BoundaryPoint.compareBoundaryPoints(node, offset, section.getStartContainer(), section.getStartOffset());
    if (toStart < 0) {
      return BEFORE;
    }
    if (toStart == 0) {
      return AT_START;
    }
    int toEnd = BoundaryPoint.compareBoundaryPoints(node, offset, section.getEndContainer(), section.getEndOffset());
    return toEnd < 0 ? INSIDE : (toEnd == 0 ? AT_END : AFTER);
  }

  public boolean equals(Object o) {
    if (o instanceof RangeRelation) {
      RangeRelation r = (RangeRelation)o;
      return r.startMin == startMin && r.startMax == startMax && r.endMin == endMin && r.endMax == endMax;
    }
    return false;
  }

  public int hashCode() {
    return ((startMin * 8 + startMax) * 8 + endMin) * 8 + endMax;
  }

  public String toString() {
    return "RangeRelation[" + startMin + "-" + startMax + ", " + endMin + "-" + endMax + "]";
  }
}
