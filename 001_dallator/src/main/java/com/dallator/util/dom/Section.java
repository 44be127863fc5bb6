package com.dallator.util.dom;

import java.util.Comparator;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A section of a document marked by a start node and an end node (markers such as the start and
 * end of a tracked change or a comment). Its content is what lies between the two markers; its
 * outer range includes the markers themselves.
 */
public class Section {

  /** Orders sections by their start nodes in document order. */
  public static final Comparator START_NODE_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      return BoundaryPoint.compareNodes(((Section)o1).getStartNode(), ((Section)o2).getStartNode());
    }
  };

  /** Orders sections by their end nodes in document order. */
  public static final Comparator END_NODE_COMPARATOR = new Comparator() {
    public int compare(Object o1, Object o2) {
      return BoundaryPoint.compareNodes(((Section)o1).getEndNode(), ((Section)o2).getEndNode());
    }
  };

  private final Node startNode;
  private final Node endNode;

  /**
   * Creates a section between the two marker nodes (the same node for a section without
   * content).
   */
  public Section(Node startNode, Node endNode) {
    this.startNode = startNode;
    this.endNode = endNode;
  }

  public Node getStartNode() {
    return startNode;
  }

  public Node getEndNode() {
    return endNode;
  }

  /**
   * Sets the point to the start (end is false) or end of the section and returns it. With
   * includeMarker the point lies outside the marker node (before the start node, after the end
   * node), else inside the section next to it.
   */
  public BoundaryPoint getBoundaryPoint(BoundaryPoint point, boolean end, boolean includeMarker) {
    if (point == null) {
      point = new BoundaryPoint();
    }
    if (end) {
      if (includeMarker) {
        point.setAfter(endNode);
      }
      else {
        point.setBefore(endNode);
      }
    }
    else {
      if (includeMarker) {
        point.setBefore(startNode);
      }
      else {
        point.setAfter(startNode);
      }
    }
    return point;
  }

  /**
   * Sets the range to the section, with or without its start and end markers, and returns it.
   */
  public Range getRange(BoundaryContainer range, boolean includeStart, boolean includeEnd) {
    if (range == null) {
      range = new BoundaryContainer();
    }
    BoundaryPoint start = getBoundaryPoint(new BoundaryPoint(), false, includeStart);
    BoundaryPoint end = getBoundaryPoint(new BoundaryPoint(), true, includeEnd);
    if (startNode == endNode && !(includeStart && includeEnd)) {
      // A single marker: without one of its sides the range collapses at the side kept (in
      // front of the marker if neither is kept).
      end = includeStart ? start : end;
      start = includeStart ? start : end;
    }
    range.setAll(start, end);
    return range;
  }

  /**
   * Returns true if the section has no content between its markers.
   */
  public boolean getCollapsed() {
    return startNode == endNode || startNode.getNextSibling() == endNode;
  }

  /**
   * Returns true if the point lies within the section (boundaries included), with or without
   * its start and end markers.
   */
  public boolean contains(BoundaryPoint point, boolean includeStart, boolean includeEnd) {
    Range range = getRange(new BoundaryContainer(), includeStart, includeEnd);
    return DomRanges.isWithin(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(),
        point.getContainer(), point.getOffset());
  }

  public String toString() {
    return "Section[" + (startNode == null ? "null" : startNode.getNodeName()) + " - "
        + (endNode == null ? "null" : endNode.getNodeName()) + "]";
  }
}
