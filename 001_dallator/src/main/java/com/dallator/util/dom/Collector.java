package com.dallator.util.dom;

import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects the objects of some kind (tracked changes, comments, empty blocks, ...) that relate to
 * ranges of a document.
 */
public abstract class Collector {

  /**
   * Adds the objects related to the range to the destination (a new collection if it is null
   * and something is found) and returns it. With trim the destination is emptied first; the
   * config object is specific to the collector.
   */
  public abstract Collection collect(Range range, boolean endOverlaps, Collection destination, boolean trim, Object config);

  /**
   * As collect(Range, ...) for objects related to any of the ranges.
   */
  public abstract Collection collect(Range[] ranges, boolean endOverlaps, Collection destination, boolean trim, Object config);

  /**
   * Returns the first object related to the range, or null.
   */
  public abstract Object find(Range range, boolean endOverlaps, Object config);

  /**
   * Returns the first object related to any of the ranges, or null.
   */
  public abstract Object find(Range[] ranges, boolean endOverlaps, Object config);

  /**
   * Returns the root node of the content the collector works on.
   */
  public abstract Node getDocumentRoot();

  /**
   * As collect(Range[], ...) for the ranges of the set.
   */
  public Collection collect(RangeSet ranges, boolean endOverlaps, Collection destination, boolean trim, Object config) {
    return collect(ranges.toArray(), endOverlaps, destination, trim, config);
  }

  /**
   * Returns the objects related to the range, with the default configuration.
   */
  public Collection collect(Range range) {
    return collect(range, false, null, false, null);
  }

  /**
   * Returns the objects related to any of the ranges, with the default configuration.
   */
  public Collection collect(Range[] ranges) {
    return collect(ranges, false, null, false, null);
  }

  /**
   * Returns the objects related to the range, with the given configuration.
   */
  public Collection collect(Range range, boolean endOverlaps, Object config) {
    return collect(range, endOverlaps, null, false, config);
  }

  /**
   * Returns the objects related to any of the ranges, with the given configuration.
   */
  public Collection collect(Range[] ranges, boolean endOverlaps, Object config) {
    return collect(ranges, endOverlaps, null, false, config);
  }

  /**
   * Returns all objects of the content below the document root, or null if there is no root.
   */
  public Collection collectAll(Object config) {
    Node root = getDocumentRoot();
    return root != null ? collect(BoundaryContainer.fromNodeContents(root), true, null, false, config) : null;
  }
  /**
   * Returns all objects of the content below the document root, or null if there is no root or
   * nothing is found.
   */
  public Collection collectInDocument(boolean endOverlaps, Object config) {
    Node root = getDocumentRoot();
    return root != null ? collect(BoundaryContainer.fromNodeContents(root), endOverlaps, null, false, config) : null;
  }

  /**
   * Searches the content below the document root from the point onwards (backwards: from the
   * point towards the start) and returns the first object found, or null. Forwards, the search
   * range runs from the point to the end of the root; backwards, from the start of the root to
   * the point, and the object nearest to the point wins. A section that holds the point is passed
   * over backwards, as it is forwards (it starts before the point), so that repeated searches
   * step from section to section.
   */
  public Object findInDocument(BoundaryPoint point, boolean backwards, Object config) {
    Node root = getDocumentRoot();
    if (root == null || point == null || point.getContainer() == null) {
      return null;
    }
    BoundaryContainer range = BoundaryContainer.fromNodeContents(root);
    if (!backwards) {
      range.setStart(point.getContainer(), point.getOffset());
      return find(range, false, config);
    }
    range.setEnd(point.getContainer(), point.getOffset());
    Collection found = collect(range, false, null, false, config);
    if (found != null) {
      Object[] objects = found.toArray();
      for (int i = objects.length - 1; i >= 0; i--) {
        if (!(objects[i] instanceof Section) || !((Section)objects[i]).contains(point, false, false)) {
          return objects[i];
        }
      }
    }
    return null;
  }
}
