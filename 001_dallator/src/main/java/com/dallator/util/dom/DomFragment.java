package com.dallator.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A range whose boundaries are DomPositions, with the questions the editing code asks about
 * fragments: the node it selects, whether it is text or an element, and its start and end as
 * positions. The position getters return copies, so changing them leaves the fragment as it is.
 */
public class DomFragment extends BoundaryContainer {

  public DomFragment() {
    super();
  }

  /**
   * Creates a fragment that selects the node.
   */
  public DomFragment(Node node) {
    super(node);
  }

  public DomFragment(Range range) {
    super(range);
  }

  public DomFragment(DomPosition start, DomPosition end) {
    super(start, end);
  }

  public DomFragment(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    super(startContainer, startOffset, endContainer, endOffset);
  }

  protected BoundaryPoint createBoundaryPoint() {
    return new DomPosition();
  }

  /**
   * Returns a fragment over all content of the node (which may have no parent).
   */
  public static DomFragment createContents(Node node) {
    DomFragment fragment = new DomFragment();
    fragment.selectNodeContents(node);
    return fragment;
  }

  /**
   * Returns a fragment over all content of the node (which may have no parent).
   */
  public static DomFragment fromNode(Node node) {
    return createContents(node);
  }

  /**
   * Puts the points of each fragment in order and sets their directions.
   */
  public static void normalize(DomFragment[] fragments, boolean startForwards, boolean endForwards) {
    if (fragments != null) {
      for (int i = 0; i < fragments.length; i++) {
        if (fragments[i] != null) {
          fragments[i].normalize();
          fragments[i].setDirections(startForwards, endForwards);
        }
      }
    }
  }

  /**
   * Returns true if one of the ranges holds the position, boundaries included.
   */
  public static boolean containsBoundary(BoundaryContainer[] ranges, BoundaryPoint position) {
    return BoundaryContainer.contains(ranges, position);
  }

  public Range cloneRange() {
    return new DomFragment(this);
  }

  // Positions.

  public DomPosition getStartBoundaryPoint() {
    return (DomPosition)start;
  }

  public DomPosition getEndBoundaryPoint() {
    return (DomPosition)end;
  }

  /** Returns a copy of the start position. */
  public DomPosition getStartPosition() {
    return new DomPosition(start);
  }

  /** Returns a copy of the end position. */
  public DomPosition getEndPosition() {
    return new DomPosition(end);
  }

  /** Returns a copy of the start position. */
  public DomPosition getStart() {
    return getStartPosition();
  }

  /** Returns a copy of the end position. */
  public DomPosition getEnd() {
    return getEndPosition();
  }

  /** Returns a copy of the start position. */
  public DomPosition getStartPoint() {
    return getStartPosition();
  }

  /** Returns a copy of the end position. */
  public DomPosition getEndPoint() {
    return getEndPosition();
  }

  /** Returns a copy of the start position. */
  public DomPosition getStartBoundary() {
    return getStartPosition();
  }

  /** Returns a copy of the end position: the position after the content (after an insertion). */
  public DomPosition getPosition() {
    return getEndPosition();
  }

  public void setStart(DomPosition position) {
    setStart(position.getContainer(), position.getOffset());
  }

  public void setEnd(DomPosition position) {
    setEnd(position.getContainer(), position.getOffset());
  }

  public void setStartPosition(DomPosition position) {
    setStart(position);
  }

  public void setEndPosition(DomPosition position) {
    setEnd(position);
  }

  // Nodes.

  /**
   * Returns the node of the fragment: the text node of a text fragment or the selected node.
   */
  public Node getNode() {
    return getFragmentNode();
  }

  public boolean hasNode() {
    return getNode() != null;
  }

  /** Returns the node the fragment selects, or null. */
  public Node getSelectedNode() {
    return getSingleNodeFragmentNode();
  }

  /** Returns true if the fragment selects exactly one node. */
  public boolean selectsNode() {
    return isSingleNodeFragment();
  }

  /** Returns true if the fragment selects exactly one node. */
  public boolean isNodeSelection() {
    return isSingleNodeFragment();
  }

  /** Returns true if the fragment selects exactly one node. */
  public boolean isSingleNode() {
    return isSingleNodeFragment();
  }

  /** Returns true if the fragment lies in one text or CDATA node. */
  public boolean isText() {
    return isTextOrCDATAFragment();
  }

  /** Returns true if the fragment selects one element. */
  public boolean isElement() {
    Node node = getSingleNodeFragmentNode();
    return node != null && node.getNodeType() == Node.ELEMENT_NODE;
  }

  /**
   * Returns the node the fragment belongs to: its node (see getNode) or else the common
   * ancestor container.
   */
  public Node getOwnerNode() {
    return determineFragmentNode();
  }

  /**
   * Returns the first node of the fragment: the node right after the start, or the start
   * container if none follows.
   */
  public Node getStartNode() {
    Node node = getFirstNodeAfterStart();
    return node != null ? node : getStartContainer();
  }

  public boolean isCollapsed() {
    return getCollapsed();
  }

  /**
   * Returns true if the fragment's text (see Range.toString) equals one of the strings.
   */
  public boolean matchesAny(String[] strings) {
    if (strings != null) {
      String text = toString();
      for (int i = 0; i < strings.length; i++) {
        if (text.equals(strings[i])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the range has the same boundaries.
   */
  public boolean isSameRange(Range range) {
    return range != null && equals(range);
  }

  /**
   * Returns true if the two ranges share content; a collapsed range intersects a range that
   * holds its point, and two non-collapsed ranges must share more than a boundary.
   */
  public boolean intersects(Range range) {
    return RangeToolkit.intersects(this, range);
  }

  /**
   * Returns a plain range with the same boundaries.
   */
  public Range toRange() {
    return new BoundaryContainer(this);
  }
}
