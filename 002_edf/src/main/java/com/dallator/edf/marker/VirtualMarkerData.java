package com.dallator.edf.marker;

import com.dallator.xml.core.view.css.marker.MarkerData;

/**
 * The VirtualMarkerData class should help to manage the required changes
 * on a marker model.
 */
public class VirtualMarkerData implements MarkerData, Comparable<VirtualMarkerData> {

  /** The defining offset for this mark */
  private int startOffset;

  /** The defining length for this mark */
  private int length;

  /** The former offset of this mark */
  private int formerStartOffset;

  /** The former length of this mark */
  private int formerLength;

  /**
   * Creates a new VirtualMarkerData object
   *
   * @param startOffset  the starting offset for the marker
   * @param length       the length for this markers
   */
  public VirtualMarkerData(int startOffset, int length) throws IllegalArgumentException {
    // Offset 0 is allowed, but zero-length markers are rejected even though the message says "<
    // 0".
    if (startOffset < 0) {
      throw new IllegalArgumentException("Illegal virtual marker offset (offset < 0)");
    }

    if (length < 1) {
      throw new IllegalArgumentException("Illegal virtual marker length (length < 0)");
    }

    this.startOffset = startOffset;
    this.length = length;

    // This should make sure that this virtual marker is not hasChanged()
    this.formerStartOffset = startOffset;
    this.formerLength = length;
  }

  public int getLength() {
    return length;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getFormerLength() {
    return formerLength;
  }

  public int getFormerStartOffset() {
    return formerStartOffset;
  }

  public void changeLength(int newLength) {
    changeWhole(newLength, startOffset);
  }

  public void changeOffset(int newOffset) {
    changeWhole(length, newOffset);
  }

  /**
   * Each change replaces the former values, so hasChanged() compares only against the state just
   * before the latest change.
   */
  public void changeWhole(int length, int startOffset) {
    formerLength = this.length;
    formerStartOffset = this.startOffset;
    this.length = length;
    this.startOffset = startOffset;
  }

  public boolean hasChanged() {
    return this.startOffset != this.formerStartOffset || this.length != this.formerLength;
  }

  public boolean equals(Object o) {
    if (o instanceof VirtualMarkerData) {
      VirtualMarkerData marker = (VirtualMarkerData) o;

      // Equality uses only current offset and length; hashCode is not overridden, so equal markers
      // may hash differently.
      return marker.getLength() == this.length && marker.getStartOffset() == this.startOffset;
    }

    return false;
  }

  public String toString() {
    return "[o:" + startOffset + ", l:" + length + "]-[" + hashCode() + "]";
  }
  
  /**
   * Orders by start offset only, so markers with the same start but different lengths compare as 0
   * while equals is false.
   */
  public int compareTo(VirtualMarkerData marker) {
    int otherStart = marker.getStartOffset();
    
    if (this.startOffset < otherStart) {
        return -1;
    } else if (this.startOffset > otherStart) {
        return 1;
    } else { // marker.getStartOffset() == this.startOffset
        return 0;
    }
  }
}
