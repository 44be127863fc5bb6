package com.dallator.util.dom;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Static helpers over ranges: fragment tests (see BoundaryContainer), comparing, intersecting and
 * joining ranges, the relation of a node to a range, and the nodes a range covers.
 */
public class RangeToolkit {

  // Results of compareRanges(a, b).
  /** The ranges are equal. */
  public static final short EQUAL = 0;
  /** b lies inside a and touches neither of its boundaries. */
  public static final short INSIDE = 1;
  /** b lies inside a and shares one of its boundaries. */
  public static final short INSIDE_AT_BOUNDARY = 2;
  /** a lies inside b (b is larger). */
  public static final short CONTAINS = 3;
  /** b starts before a and ends inside it. */
  public static final short OVERLAPS_START = 4;
  /** b starts inside a and ends after it. */
  public static final short OVERLAPS_END = 5;
  /** b ends at or before the start of a. */
  public static final short BEFORE = 6;
  /** b starts at or after the end of a. */
  public static final short AFTER = 7;

  // Results of nodeRelated.
  /** The node lies outside the range. */
  public static final short UNRELATED = 0;
  /** The node lies inside the range and touches neither boundary. */
  public static final short NODE_INSIDE = 1;
  /** The node lies inside the range and shares a boundary with it. */
  public static final short NODE_INSIDE_AT_BOUNDARY = 2;
  /** The range lies inside the node. */
  public static final short RANGE_INSIDE = 3;
  /** Node and range overlap partly. */
  public static final short PARTIAL = 4;

  private RangeToolkit() {
  }

  private static BoundaryContainer wrap(Range range) {
    return range instanceof BoundaryContainer ? (BoundaryContainer)range : new BoundaryContainer(range);
  }

  private static int compare(Node a, int offsetA, Node b, int offsetB) {
    return BoundaryPoint.compareBoundaryPoints(a, offsetA, b, offsetB);
  }

  // Fragments.

  public static boolean isFragment(Range range) {
    return range != null && wrap(range).isFragment();
  }

  public static Node getSingleNodeFragmentNode(Range range) {
    return range != null ? wrap(range).getSingleNodeFragmentNode() : null;
  }

  public static boolean isSingleNodeFragment(Range range) {
    return range != null && wrap(range).isSingleNodeFragment();
  }

  /**
   * Returns true if the range is collapsed at the start of its container's content.
   */
  public static boolean isNodeHeadFragment(Range range) {
    return range != null && wrap(range).isNodeHeadFragment();
  }

  public static Node getNodeHeadFragmentNode(Range range) {
    return range != null ? wrap(range).getNodeHeadFragmentNode() : null;
  }

  /**
   * Returns true if the range is collapsed at the end of its container's content.
   */
  public static boolean isNodeTailFragment(Range range) {
    return range != null && wrap(range).isNodeTailFragment();
  }

  public static Node getNodeTailFragmentNode(Range range) {
    return range != null ? wrap(range).getNodeTailFragmentNode() : null;
  }

  public static CharacterData getTextOrCDATAFragmentNode(Range range) {
    return range != null ? wrap(range).getTextOrCDATAFragmentNode() : null;
  }

  /**
   * Returns the characters a text fragment covers, or null if the range is no text fragment.
   */
  public static String getTextOrCDATAFragmentContent(Range range) {
    CharacterData node = getTextOrCDATAFragmentNode(range);
    if (node == null) {
      return null;
    }
    String data = node.getData();
    return data.substring(Math.min(range.getStartOffset(), data.length()), Math.min(range.getEndOffset(), data.length()));
  }

  /**
   * Returns the node whose whole content the range covers; otherwise the common ancestor
   * container.
   */
  public static Node getNodeContentFragmentNode(Range range) {
    if (range == null) {
      return null;
    }
    Node container = range.getStartContainer();
    if (container == range.getEndContainer() && range.getStartOffset() == 0
        && range.getEndOffset() == BoundaryPoint.getMaxOffset(container)) {
      return container;
    }
    return range.getCommonAncestorContainer();
  }

  /**
   * Returns true if the range is collapsed at the start or the end of its container.
   */
  public static boolean isNodeHeadOrTailFragment(Range range) {
    if (range == null || !range.getCollapsed()) {
      return false;
    }
    int offset = range.getStartOffset();
    return offset == 0 || offset == BoundaryPoint.getMaxOffset(range.getStartContainer());
  }

  public static BoundaryPoint getStartBoundaryPoint(Range range) {
    return BoundaryPoint.create(range, true);
  }

  public static BoundaryPoint getEndBoundaryPoint(Range range) {
    return BoundaryPoint.create(range, false);
  }

  /**
   * Sets the start (start is true) or the end of the range to the point; a null point leaves the
   * range unchanged.
   */
  public static void setBoundaryPoint(Range range, BoundaryPoint point, boolean start) {
    if (point != null) {
      if (start) {
        range.setStart(point.getContainer(), point.getOffset());
      }
      else {
        range.setEnd(point.getContainer(), point.getOffset());
      }
    }
  }

  public static Document getOwnerDocument(Range range) {
    if (range == null || range.getStartContainer() == null) {
      return null;
    }
    Node node = range.getStartContainer();
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
  }

  /**
   * Returns the deepest node holding all the ranges.
   */
  public static Node getCommonAncestorContainer(Range[] ranges) {
    Node ancestor = null;
    if (ranges != null) {
      for (int i = 0; i < ranges.length; i++) {
        if (ranges[i] != null) {
          Node node = ranges[i].getCommonAncestorContainer();
          ancestor = ancestor == null ? node : BoundaryPoint.getCommonAncestor(ancestor, node);
        }
      }
    }
    return ancestor;
  }

  // Comparing.

  /**
   * Returns how range b lies relative to range a: EQUAL, INSIDE, INSIDE_AT_BOUNDARY, CONTAINS,
   * OVERLAPS_START, OVERLAPS_END, BEFORE or AFTER.
   */
  public static short compareRanges(Range a, Range b) {
    int startToStart = compare(b.getStartContainer(), b.getStartOffset(), a.getStartContainer(), a.getStartOffset());
    int endToEnd = compare(b.getEndContainer(), b.getEndOffset(), a.getEndContainer(), a.getEndOffset());
    if (startToStart == 0 && endToEnd == 0) {
      return EQUAL;
    }
    if (compare(b.getEndContainer(), b.getEndOffset(), a.getStartContainer(), a.getStartOffset()) <= 0 && !b.getCollapsed()
        || compare(b.getEndContainer(), b.getEndOffset(), a.getStartContainer(), a.getStartOffset()) < 0) {
      return BEFORE;
    }
    if (compare(b.getStartContainer(), b.getStartOffset(), a.getEndContainer(), a.getEndOffset()) >= 0 && !b.getCollapsed()
        || compare(b.getStartContainer(), b.getStartOffset(), a.getEndContainer(), a.getEndOffset()) > 0) {
      return AFTER;
    }
    if (startToStart >= 0 && endToEnd <= 0) {
      return startToStart > 0 && endToEnd < 0 ? INSIDE : INSIDE_AT_BOUNDARY;
    }
    if (startToStart <= 0 && endToEnd >= 0) {
      return CONTAINS;
    }
    return startToStart < 0 ? OVERLAPS_START : OVERLAPS_END;
  }

  /**
   * Returns true if the ranges share content: two non-collapsed ranges must overlap by more
   * than a boundary, a collapsed range must lie within the other, boundaries included.
   */
  public static boolean intersects(Range a, Range b) {
    if (a == null || b == null) {
      return false;
    }
    int startToEnd = compare(a.getStartContainer(), a.getStartOffset(), b.getEndContainer(), b.getEndOffset());
    int endToStart = compare(a.getEndContainer(), a.getEndOffset(), b.getStartContainer(), b.getStartOffset());
    if (a.getCollapsed() || b.getCollapsed()) {
      return startToEnd <= 0 && endToStart >= 0;
    }
    return startToEnd < 0 && endToStart > 0;
  }

  /**
   * Sets result to the part both ranges share and returns it, or returns null (leaving result
   * as it is) if they share nothing. result may be one of the two ranges.
   */
  public static BoundaryContainer intersection(Range a, Range b, BoundaryContainer result) {
    if (a == null || b == null) {
      return null;
    }
    boolean startOfA = compare(a.getStartContainer(), a.getStartOffset(), b.getStartContainer(), b.getStartOffset()) >= 0;
    boolean endOfA = compare(a.getEndContainer(), a.getEndOffset(), b.getEndContainer(), b.getEndOffset()) <= 0;
    Node startContainer = startOfA ? a.getStartContainer() : b.getStartContainer();
    int startOffset = startOfA ? a.getStartOffset() : b.getStartOffset();
    Node endContainer = endOfA ? a.getEndContainer() : b.getEndContainer();
    int endOffset = endOfA ? a.getEndOffset() : b.getEndOffset();
    if (compare(startContainer, startOffset, endContainer, endOffset) > 0) {
      return null;
    }
    if (result == null) {
      result = new BoundaryContainer();
    }
    result.setAll(startContainer, startOffset, endContainer, endOffset);
    return result;
  }

  /**
   * Sets result to the smallest range holding both ranges and returns it. result may be one of
   * the two ranges.
   */
  public static Range union(Range a, Range b, Range result) {
    boolean startOfA = compare(a.getStartContainer(), a.getStartOffset(), b.getStartContainer(), b.getStartOffset()) <= 0;
    boolean endOfA = compare(a.getEndContainer(), a.getEndOffset(), b.getEndContainer(), b.getEndOffset()) >= 0;
    Node startContainer = startOfA ? a.getStartContainer() : b.getStartContainer();
    int startOffset = startOfA ? a.getStartOffset() : b.getStartOffset();
    Node endContainer = endOfA ? a.getEndContainer() : b.getEndContainer();
    int endOffset = endOfA ? a.getEndOffset() : b.getEndOffset();
    if (result instanceof BoundaryContainer) {
      ((BoundaryContainer)result).setAll(startContainer, startOffset, endContainer, endOffset);
    }
    else {
      result.setStart(startContainer, startOffset);
      result.setEnd(endContainer, endOffset);
    }
    return result;
  }

  /**
   * Returns true if the point lies strictly inside the range.
   */
  public static boolean contains(Range range, Node container, int offset) {
    return range != null && container != null
        && compare(range.getStartContainer(), range.getStartOffset(), container, offset) < 0
        && compare(container, offset, range.getEndContainer(), range.getEndOffset()) < 0;
  }

  /**
   * Returns true if the inner range lies within the outer one, boundaries included.
   */
  public static boolean contains(Range outer, Range inner) {
    return outer != null && inner != null
        && compare(outer.getStartContainer(), outer.getStartOffset(), inner.getStartContainer(), inner.getStartOffset()) <= 0
        && compare(inner.getEndContainer(), inner.getEndOffset(), outer.getEndContainer(), outer.getEndOffset()) <= 0;
  }

  /**
   * Returns true if the point (container, offset) lies within the range from (startContainer,
   * startOffset) to (endContainer, endOffset), boundaries included.
   */
  public static boolean contains(Node startContainer, int startOffset, Node endContainer, int endOffset, Node container, int offset) {
    return DomRanges.isWithin(startContainer, startOffset, endContainer, endOffset, container, offset);
  }

  /**
   * Returns true if the point lies within the range, boundaries included.
   */
  public static boolean inside(Range range, BoundaryPoint point) {
    return range != null && point != null
        && DomRanges.isWithin(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(),
            point.getContainer(), point.getOffset());
  }

  /**
   * Returns how the node lies relative to the range from (startContainer, startOffset) to
   * (endContainer, endOffset): UNRELATED, NODE_INSIDE, NODE_INSIDE_AT_BOUNDARY, RANGE_INSIDE or
   * PARTIAL.
   */
  public static short nodeRelated(Node startContainer, int startOffset, Node endContainer, int endOffset, Node node) {
    Node parent = node.getParentNode();
    if (parent == null) {
      // A root holds every range in its tree.
      return BoundaryPoint.getCommonAncestor(node, startContainer) == node ? RANGE_INSIDE : UNRELATED;
    }
    int index = BoundaryPoint.indexOf(node);
    int beforeToStart = compare(parent, index, startContainer, startOffset);
    int afterToEnd = compare(parent, index + 1, endContainer, endOffset);
    int afterToStart = compare(parent, index + 1, startContainer, startOffset);
    int beforeToEnd = compare(parent, index, endContainer, endOffset);
    if (afterToStart <= 0 || beforeToEnd >= 0) {
      boolean collapsedInside = startContainer == endContainer && startOffset == endOffset
          && (startContainer == node || BoundaryPoint.childOf(node, startContainer) != null);
      return collapsedInside ? RANGE_INSIDE : UNRELATED;
    }
    if (beforeToStart >= 0 && afterToEnd <= 0) {
      return beforeToStart > 0 && afterToEnd < 0 ? NODE_INSIDE : NODE_INSIDE_AT_BOUNDARY;
    }
    if (beforeToStart < 0 && afterToEnd > 0) {
      return RANGE_INSIDE;
    }
    return PARTIAL;
  }

  public static short nodeRelated(Range range, Node node) {
    return nodeRelated(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), node);
  }

  /**
   * Returns true if the node lies inside the range (NODE_INSIDE or NODE_INSIDE_AT_BOUNDARY).
   */
  public static boolean containsNode(Range range, Node node) {
    if (range == null || node == null) {
      return false;
    }
    short related = nodeRelated(range, node);
    return related == NODE_INSIDE || related == NODE_INSIDE_AT_BOUNDARY;
  }

  // Collecting nodes.

  /**
   * Returns the common ancestor container of the range and all nodes below it that share
   * content with the range, in document order. A collapsed range gives its container only.
   */
  public static ArrayList getAllNodes(Range range) {
    ArrayList nodes = new ArrayList();
    Node ancestor = range.getCommonAncestorContainer();
    if (ancestor == null) {
      return nodes;
    }
    nodes.add(ancestor);
    if (range.getCollapsed()) {
      return nodes;
    }
    Node startContainer = range.getStartContainer();
    Node endContainer = range.getEndContainer();
    // The first node: the start container if it is cut, else the node after the start.
    Node first = startContainer instanceof CharacterData ? startContainer : RangeImpl.nodeAfterStart(startContainer, range.getStartOffset());
    for (Node node = first; node != null; node = RangeImpl.nextInDocument(node)) {
      if (node != ancestor && BoundaryPoint.childOf(ancestor, node) == null) {
        break;
      }
      // Stop once the node starts at or after the end point.
      if (node != endContainer && BoundaryPoint.childOf(node, endContainer) == null) {
        Node parent = node.getParentNode();
        if (compare(parent, BoundaryPoint.indexOf(node), endContainer, range.getEndOffset()) >= 0) {
          break;
        }
      }
      if (node != ancestor && !nodes.contains(node)) {
        nodes.add(node);
      }
      if (node == endContainer && endContainer instanceof CharacterData) {
        break;
      }
    }
    // The containers of the start point that lie between it and the common ancestor share
    // content with the range as well.
    for (Node node = startContainer; node != null && node != ancestor; node = node.getParentNode()) {
      if (!nodes.contains(node)) {
        nodes.add(1, node);
      }
    }
    return nodes;
  }

  /**
   * Returns the text and CDATA nodes that share content with the range, in document order.
   */
  public static ArrayList getAllTextNodes(Range range) {
    ArrayList result = new ArrayList();
    if (range.getStartContainer() == range.getEndContainer() && DOMToolkit.isTextOrCDATANode(range.getStartContainer())) {
      result.add(range.getStartContainer());
      return result;
    }
    ArrayList nodes = getAllNodes(range);
    ArrayList ordered = new ArrayList();
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node)nodes.get(i);
      if (DOMToolkit.isTextOrCDATANode(node) && !range.getCollapsed()) {
        ordered.add(node);
      }
    }
    java.util.Collections.sort(ordered, DOMToolkit.NODE_COMPARATOR);
    result.addAll(ordered);
    return result;
  }

  /**
   * Returns the nodes sharing content with the range (see getAllNodes) whose node name or local
   * name is the given name, in document order.
   */
  public static ArrayList getAllNodesByName(Range range, String name) {
    ArrayList result = new ArrayList();
    ArrayList nodes = getAllNodes(range);
    for (int i = 0; i < nodes.size(); i++) {
      Node node = (Node)nodes.get(i);
      if (name != null && (name.equals(node.getNodeName()) || name.equals(node.getLocalName()))) {
        result.add(node);
      }
    }
    java.util.Collections.sort(result, DOMToolkit.NODE_COMPARATOR);
    return result;
  }
}
