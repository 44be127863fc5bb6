package com.dallator.util.dom;

/**
 * Says which range of a section counts when sections are related to other ranges: the outer
 * range with both marker nodes (OUTSIDE_MAX) or the content between them (OUTSIDE_MIN).
 */
public final class RangeDescriptor {

  /** The range from before the start marker to after the end marker. */
  public static final RangeDescriptor OUTSIDE_MAX = new RangeDescriptor(true, true);

  /** The range from after the start marker to before the end marker. */
  public static final RangeDescriptor OUTSIDE_MIN = new RangeDescriptor(false, false);

  private final boolean includeStart;
  private final boolean includeEnd;

  private RangeDescriptor(boolean includeStart, boolean includeEnd) {
    this.includeStart = includeStart;
    this.includeEnd = includeEnd;
  }

  public boolean includesStart() {
    return includeStart;
  }

  public boolean includesEnd() {
    return includeEnd;
  }

  /**
   * Sets the range to the section as this descriptor says and returns it.
   */
  public BoundaryContainer getRange(Section section, BoundaryContainer range) {
    return (BoundaryContainer)section.getRange(range, includeStart, includeEnd);
  }
}
