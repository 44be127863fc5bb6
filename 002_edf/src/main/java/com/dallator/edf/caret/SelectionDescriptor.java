package com.dallator.edf.caret;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import org.w3c.dom.ranges.Range;

/**
 * Describes a caret state: the dot, the mark (the other end of a selection made by extending
 * from the dot), the selected ranges and the kind of selection (character, word, sentence, line,
 * block, page or document). Carets hand out descriptors of their state and take descriptors to
 * restore one.
 */
public class SelectionDescriptor {

  private BoxViewBoundary dot;
  private BoxViewBoundary mark;
  private BoundaryContainer[] rangeList;
  private int selectionType;

  public SelectionDescriptor() {
  }

  public SelectionDescriptor(BoxViewBoundary dot, BoxViewBoundary mark, BoundaryContainer[] rangeList, int selectionType) {
    this.dot = dot;
    this.mark = mark;
    this.rangeList = rangeList;
    this.selectionType = selectionType;
  }

  public BoxViewBoundary getDot() {
    return dot;
  }

  public void setDot(BoxViewBoundary dot) {
    this.dot = dot;
  }

  public boolean hasDot() {
    return dot != null;
  }

  public BoxViewBoundary getMark() {
    return mark;
  }

  public void setMark(BoxViewBoundary mark) {
    this.mark = mark;
  }

  public boolean hasMark() {
    return mark != null;
  }

  public BoundaryContainer[] getRangeList() {
    return rangeList;
  }

  public void setRangeList(BoundaryContainer[] rangeList) {
    this.rangeList = rangeList;
  }

  /**
   * Returns true if the descriptor holds at least one range.
   */
  public boolean hasRangeList() {
    return rangeList != null && rangeList.length > 0;
  }

  public int getSelectionType() {
    return selectionType;
  }

  public void setSelectionType(int selectionType) {
    this.selectionType = selectionType;
  }

  // ---------------------------------------------------------------------------
  // Start and end: the dot and mark in document order
  // ---------------------------------------------------------------------------

  private boolean isMarkFirst() {
    return dot != null && mark != null && BoundaryPoint.compareBoundaryPoints(mark, dot) < 0;
  }

  /**
   * Returns the earlier of dot and mark (the dot without a mark).
   */
  public BoxViewBoundary getStart() {
    return isMarkFirst() ? mark : dot != null ? dot : mark;
  }

  /**
   * Returns the later of dot and mark (the dot without a mark).
   */
  public BoxViewBoundary getEnd() {
    return isMarkFirst() ? dot : mark != null ? mark : dot;
  }

  public boolean hasStart() {
    return getStart() != null;
  }

  public boolean hasEnd() {
    return getEnd() != null;
  }

  /**
   * Replaces the earlier of dot and mark.
   */
  public void setStart(BoxViewBoundary start) {
    if (isMarkFirst() || dot == null) {
      mark = start;
    }
    else {
      dot = start;
    }
  }

  /**
   * Replaces the later of dot and mark.
   */
  public void setEnd(BoxViewBoundary end) {
    if (isMarkFirst() || mark == null) {
      dot = end;
    }
    else {
      mark = end;
    }
  }

  /**
   * Returns true if the descriptor selects a range rather than only a dot.
   */
  public boolean isRange() {
    if (hasRangeList()) {
      for (int i = 0; i < rangeList.length; i++) {
        if (rangeList[i] != null && !rangeList[i].getCollapsed()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the range from the start of the first to the end of the last selected range, or the
   * collapsed range at the dot, or null.
   */
  public Range getRange() {
    if (hasRangeList()) {
      BoundaryContainer first = rangeList[0];
      BoundaryContainer last = rangeList[rangeList.length - 1];
      return new BoundaryContainer(first.getStartContainer(), first.getStartOffset(), last.getEndContainer(), last.getEndOffset());
    }
    BoxViewBoundary start = getStart();
    BoxViewBoundary end = getEnd();
    if (start != null && end != null) {
      return new BoundaryContainer(start.getContainer(), start.getOffset(), end.getContainer(), end.getOffset());
    }
    return null;
  }
}
