package com.dallator.util.dom;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A range made of two BoundaryPoint objects. Besides the DOM range operations it gives access to
 * its points, their directions and locks, and answers whether it is a fragment: a range whose
 * start and end lie in the same container, either a run of sibling nodes or a run of characters
 * in one text node.
 *
 * <p>The boundary points returned by getStartBoundaryPoint and getEndBoundaryPoint are the
 * range's own points, so edit operations that adjust the points of a list of ranges adjust the
 * ranges themselves.
 */
public class BoundaryContainer extends RangeImpl {

  public BoundaryContainer() {
    super();
  }

  /**
   * Creates a range collapsed at the start of the document.
   */
  public BoundaryContainer(Document document) {
    super(document);
  }

  /**
   * Creates a range that selects the node; for a node without parent (a document, a detached
   * root) the range holds its contents.
   */
  public BoundaryContainer(Node node) {
    super();
    if (node.getParentNode() != null) {
      selectNode(node);
    }
    else {
      selectNodeContents(node);
    }
  }

  /**
   * Creates a range with the boundaries of the given range (null gives an empty range).
   */
  public BoundaryContainer(Range range) {
    super();
    setRange(range);
  }

  public BoundaryContainer(BoundaryPoint startPoint, BoundaryPoint endPoint) {
    super();
    setAll(startPoint, endPoint);
  }

  public BoundaryContainer(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    super();
    setAll(startContainer, startOffset, endContainer, endOffset);
  }

  /**
   * Returns a range over all content of the node.
   */
  public static BoundaryContainer fromNodeContents(Node node) {
    BoundaryContainer range = new BoundaryContainer();
    range.selectNodeContents(node);
    return range;
  }

  // Boundary points.

  public BoundaryPoint getStartBoundaryPoint() {
    return start;
  }

  public BoundaryPoint getEndBoundaryPoint() {
    return end;
  }

  /**
   * Returns a copy of the point that comes first in the document (the start of a normalized
   * range).
   */
  public BoundaryPoint getMinBoundaryPoint() {
    return new BoundaryPoint(BoundaryPoint.compareBoundaryPoints(start, end) > 0 ? end : start);
  }

  /**
   * Returns a copy of the point that comes last in the document (the end of a normalized range).
   */
  public BoundaryPoint getMaxBoundaryPoint() {
    return new BoundaryPoint(BoundaryPoint.compareBoundaryPoints(start, end) > 0 ? start : end);
  }

  /**
   * Returns the start point (start is true) or the end point.
   */
  public BoundaryPoint getBoundaryPoint(boolean start) {
    return start ? this.start : this.end;
  }

  public void setStartBoundaryPoint(BoundaryPoint point) {
    setStart(point.getContainer(), point.getOffset());
  }

  public void setEndBoundaryPoint(BoundaryPoint point) {
    setEnd(point.getContainer(), point.getOffset());
  }

  public void setStartContainer(Node container) {
    start.setContainer(container);
  }

  public void setStartOffset(int offset) {
    start.setOffset(offset);
  }

  public void setEndContainer(Node container) {
    end.setContainer(container);
  }

  public void setEndOffset(int offset) {
    end.setOffset(offset);
  }

  /**
   * Sets both points at once, with no ordering check between them.
   */
  public void setAll(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    start.setValues(startContainer, startOffset);
    end.setValues(endContainer, endOffset);
  }

  /**
   * Sets both points at once from the given points, with their directions.
   */
  public void setAll(BoundaryPoint startPoint, BoundaryPoint endPoint) {
    setAll(startPoint.getContainer(), startPoint.getOffset(), endPoint.getContainer(), endPoint.getOffset());
    setDirections(startPoint.isForwards(), endPoint.isForwards());
  }

  /**
   * Takes the boundaries of the range (with their directions if it is a BoundaryContainer); null
   * clears this range.
   */
  public void setRange(Range range) {
    if (range == null) {
      clear();
    }
    else if (range instanceof BoundaryContainer) {
      BoundaryContainer container = (BoundaryContainer)range;
      setAll(container.getStartBoundaryPoint(), container.getEndBoundaryPoint());
    }
    else {
      setAll(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
    }
  }

  /**
   * Copies the boundaries of this range into the given range and returns it.
   */
  public Range getRange(Range range) {
    if (range instanceof BoundaryContainer) {
      ((BoundaryContainer)range).setRange(this);
    }
    else if (range != null) {
      range.setStart(getStartContainer(), getStartOffset());
      range.setEnd(getEndContainer(), getEndOffset());
    }
    return range;
  }

  /**
   * Empties the range: both points lose container and lock.
   */
  public void clear() {
    start.unlock();
    end.unlock();
    start.setValues(null, 0);
    end.setValues(null, 0);
  }

  /**
   * Collapses the range at the start of the node's content.
   */
  public void selectNodeHead(Node node) {
    setAll(node, 0, node, 0);
  }

  /**
   * Collapses the range at the end of the node's content.
   */
  public void selectNodeTail(Node node) {
    int max = BoundaryPoint.getMaxOffset(node);
    setAll(node, max, node, max);
  }

  public Range cloneRange() {
    return new BoundaryContainer(this);
  }

  /**
   * Puts the points in order: if the start lies after the end, they swap places (with their
   * directions).
   */
  public void normalize() {
    Node startContainer = getStartContainer();
    Node endContainer = getEndContainer();
    if (startContainer != null && endContainer != null
        && BoundaryPoint.compareBoundaryPoints(startContainer, getStartOffset(), endContainer, getEndOffset()) > 0) {
      int startOffset = getStartOffset();
      boolean startForwards = start.isForwards();
      start.setValues(endContainer, getEndOffset());
      start.setForwards(end.isForwards());
      end.setValues(startContainer, startOffset);
      end.setForwards(startForwards);
    }
  }

  // Directions and locks.

  public void setDirections(boolean startForwards, boolean endForwards) {
    start.setForwards(startForwards);
    end.setForwards(endForwards);
  }

  public void setStartForwards(boolean forwards) {
    start.setForwards(forwards);
  }

  public void setEndForwards(boolean forwards) {
    end.setForwards(forwards);
  }

  /**
   * Locks both points to nodes. With inner set the range holds on to its own content: the start
   * to the first node in it and the end to the last, so content put in next to the range stays
   * outside. Otherwise it holds on to its surroundings, the node before the start and the node
   * after the end, so its content may change freely.
   */
  public void lock(boolean inner) {
    start.lock(inner);
    end.lock(!inner);
  }

  /**
   * Releases the locks of both points.
   */
  public void unlock() {
    start.unlock();
    end.unlock();
  }

  public boolean isLocked() {
    return start.isLocked() || end.isLocked();
  }

  /**
   * Returns how the start point is locked (0 unlocked, 1 forwards, 2 backwards), so that a lock
   * can be given back later through setStartLockType.
   */
  public byte getStartLockType() {
    return start.getLockType();
  }

  public byte getEndLockType() {
    return end.getLockType();
  }

  public void setStartLockType(byte lockType) {
    start.setLockType(lockType);
  }

  public void setEndLockType(byte lockType) {
    end.setLockType(lockType);
  }

  /**
   * Locks the range if it is not null.
   */
  public static void lock(BoundaryContainer range, boolean inner) {
    if (range != null) {
      range.lock(inner);
    }
  }

  /**
   * Unlocks the range if it is not null.
   */
  public static void unlock(BoundaryContainer range) {
    if (range != null) {
      range.unlock();
    }
  }

  /**
   * Locks the boundary containers and boundary points of the list, and those of nested lists.
   */
  public static void lock(List list, boolean inner) {
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Object item = list.get(i);
        if (item instanceof BoundaryContainer) {
          ((BoundaryContainer)item).lock(inner);
        }
        else if (item instanceof BoundaryPoint) {
          ((BoundaryPoint)item).lock(inner);
        }
        else if (item instanceof List) {
          lock((List)item, inner);
        }
      }
    }
  }

  /**
   * Unlocks the boundary containers and boundary points of the list, and those of nested lists.
   */
  public static void unlock(List list) {
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Object item = list.get(i);
        if (item instanceof BoundaryContainer) {
          ((BoundaryContainer)item).unlock();
        }
        else if (item instanceof BoundaryPoint) {
          ((BoundaryPoint)item).unlock();
        }
        else if (item instanceof List) {
          unlock((List)item);
        }
      }
    }
  }

  /**
   * Sets the directions of every range of the array.
   */
  public static void setDirections(BoundaryContainer[] ranges, boolean startForwards, boolean endForwards) {
    if (ranges != null) {
      for (int i = 0; i < ranges.length; i++) {
        if (ranges[i] != null) {
          ranges[i].setDirections(startForwards, endForwards);
        }
      }
    }
  }

  /**
   * Returns true if one of the ranges holds the point, its boundaries included.
   */
  public static boolean contains(BoundaryContainer[] ranges, BoundaryPoint point) {
    if (ranges != null && point != null) {
      for (int i = 0; i < ranges.length; i++) {
        if (ranges[i] != null && ranges[i].contains(point)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the point lies within the range, its boundaries included.
   */
  public boolean contains(BoundaryPoint point) {
    Node node = point.getContainer();
    int offset = point.getOffset();
    return BoundaryPoint.compareBoundaryPoints(getStartContainer(), getStartOffset(), node, offset) <= 0
        && BoundaryPoint.compareBoundaryPoints(node, offset, getEndContainer(), getEndOffset()) <= 0;
  }

  // Fragments.

  /**
   * Returns true if start and end lie in the same container.
   */
  public boolean isFragment() {
    Node container = getStartContainer();
    return container != null && container == getEndContainer();
  }

  /**
   * Returns true if the range is a fragment inside one text or CDATA node.
   */
  public boolean isTextOrCDATAFragment() {
    return getTextOrCDATAFragmentNode() != null;
  }

  /**
   * Returns the text or CDATA node the range is a fragment of, or null.
   */
  public CharacterData getTextOrCDATAFragmentNode() {
    if (isFragment()) {
      Node container = getStartContainer();
      short type = container.getNodeType();
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
        return (CharacterData)container;
      }
    }
    return null;
  }

  /**
   * Returns true if the other range is a fragment of the same text node over the same
   * characters.
   */
  public boolean textOrCDATAFragmentEquals(Range range) {
    CharacterData node = getTextOrCDATAFragmentNode();
    return node != null && range != null && range.getStartContainer() == node && range.getEndContainer() == node
        && range.getStartOffset() == getStartOffset() && range.getEndOffset() == getEndOffset();
  }

  /**
   * Returns true if the range selects exactly one child of its container.
   */
  public boolean isSingleNodeFragment() {
    return getSingleNodeFragmentNode() != null;
  }

  /**
   * Returns the one node the range selects (a fragment of an element with end offset = start
   * offset + 1), or null.
   */
  public Node getSingleNodeFragmentNode() {
    if (isFragment()) {
      Node container = getStartContainer();
      if (!(container instanceof CharacterData) && getEndOffset() == getStartOffset() + 1) {
        return BoundaryPoint.childAt(container, getStartOffset());
      }
    }
    return null;
  }

  /**
   * Returns true if the range is collapsed at the start of its container's content.
   */
  public boolean isNodeHeadFragment() {
    return getNodeHeadFragmentNode() != null;
  }

  /**
   * Returns the container of a range collapsed at the start of its content, or null.
   */
  public Node getNodeHeadFragmentNode() {
    if (isFragment() && getStartOffset() == 0 && getEndOffset() == 0) {
      return getStartContainer();
    }
    return null;
  }

  /**
   * Returns true if the range is collapsed at the end of its container's content.
   */
  public boolean isNodeTailFragment() {
    return getNodeTailFragmentNode() != null;
  }

  /**
   * Returns the container of a range collapsed at the end of its content, or null.
   */
  public Node getNodeTailFragmentNode() {
    if (isFragment()) {
      Node container = getStartContainer();
      int max = BoundaryPoint.getMaxOffset(container);
      if (getStartOffset() == max && getEndOffset() == max) {
        return container;
      }
    }
    return null;
  }

  /**
   * Returns the node of a fragment: the text node of a text fragment or the node of a single
   * node fragment; null otherwise.
   */
  public Node getFragmentNode() {
    Node node = getTextOrCDATAFragmentNode();
    return node != null ? node : getSingleNodeFragmentNode();
  }

  /**
   * Returns the node of the fragment (see getFragmentNode), or else the common ancestor
   * container.
   */
  public Node determineFragmentNode() {
    Node node = getFragmentNode();
    return node != null ? node : getCommonAncestorContainer();
  }

  /**
   * Returns the node right after the start point (see BoundaryPoint.getFirstNodeAfter).
   */
  public Node getFirstNodeAfterStart() {
    return BoundaryPoint.getFirstNodeAfter(getStartContainer(), getStartOffset());
  }

  /**
   * Returns the node right before the end point (see BoundaryPoint.getFirstNodeBefore).
   */
  public Node getFirstNodeBeforeEnd() {
    return BoundaryPoint.getFirstNodeBefore(getEndContainer(), getEndOffset());
  }

  public boolean equals(Object o) {
    if (o instanceof Range) {
      Range range = (Range)o;
      return range.getStartContainer() == getStartContainer() && range.getStartOffset() == getStartOffset()
          && range.getEndContainer() == getEndContainer() && range.getEndOffset() == getEndOffset();
    }
    return false;
  }

  public int hashCode() {
    return start.hashCode() * 31 + end.hashCode();
  }
}
