package com.dallator.edf;

import com.dallator.edf.editop.AbstractCollector;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects the block-level elements of one kind (tables, list items, containers, ... as the
 * element config says) that a range touches: the matching ancestors of the range's start and the
 * matching elements that start within the range, in document order. The elements are added to
 * the collection as ranges that select them, or as the element nodes (return type 1).
 */
public class BlockLevelCollector extends AbstractCollector {

  /** The elements are collected as ranges that select them. */
  public static final int RETURN_TYPE_RANGE = 0;

  /** The elements are collected as nodes. */
  public static final int RETURN_TYPE_NODE = 1;

  private BlockLevelConfig elementConfig = BlockLevelConfig.ALL;
  private int returnType = RETURN_TYPE_RANGE;

  public BlockLevelCollector() {
  }

  public BlockLevelCollector(XMLEditorKit editorKit) {
    setEditorKit(editorKit);
  }

  public BlockLevelCollector(BlockLevelCollector collector) {
    setEditorKit(collector.getEditorKit());
    setBackwards(collector.getBackwards());
    elementConfig = collector.elementConfig;
    returnType = collector.returnType;
  }

  public void setElementConfig(BlockLevelConfig elementConfig) {
    this.elementConfig = elementConfig;
  }

  public BlockLevelConfig getElementConfig() {
    return elementConfig;
  }

  public void setReturnType(int returnType) {
    this.returnType = returnType;
  }

  public int getReturnType() {
    return returnType;
  }

  // ---------------------------------------------------------------------------
  // Collecting
  // ---------------------------------------------------------------------------

  /**
   * Adds the matching elements the range touches to the collection, each once.
   */
  public Collection collect(Range range, Collection results) {
    return collect(range, results, false);
  }

  /**
   * Adds the matching elements the ranges touch to the collection, each once.
   */
  public Collection collect(Range[] ranges, Collection results) {
    return collect(ranges, results, false);
  }

  /**
   * Adds the matching elements the range touches to the collection; with allowDuplicates an
   * element already in the collection is added again.
   */
  public Collection collect(Range range, Collection results, boolean allowDuplicates) {
    return collect(range != null ? new Range[] {range} : null, results, allowDuplicates);
  }

  public Collection collect(Range[] ranges, Collection results, boolean allowDuplicates) {
    if (results == null) {
      results = new ArrayList();
    }
    if (ranges != null) {
      ArrayList nodes = new ArrayList();
      if (getBackwards()) {
        for (int i = ranges.length - 1; i >= 0; i--) {
          collectNodes(ranges[i], nodes);
        }
      }
      else {
        for (int i = 0; i < ranges.length; i++) {
          collectNodes(ranges[i], nodes);
        }
      }
      for (int i = 0; i < nodes.size(); i++) {
        Object result = toResult((Node) nodes.get(i));
        if (allowDuplicates || !results.contains(result)) {
          results.add(result);
        }
      }
    }
    return results;
  }

  /**
   * Returns the first matching element the range touches (the last one when collecting
   * backwards), or null.
   */
  public Object findFirst(Range range) {
    return findFirst(range != null ? new Range[] {range} : null);
  }

  public Object findFirst(Range[] ranges) {
    ArrayList results = new ArrayList();
    collect(ranges, results, false);
    return results.isEmpty() ? null : results.get(0);
  }

  private Object toResult(Node node) {
    return returnType == RETURN_TYPE_NODE ? (Object) node : new BoundaryContainer(node);
  }

  /**
   * Adds the matching nodes the range touches, in document order (reversed when collecting
   * backwards), to the list, each once.
   */
  private void collectNodes(Range range, ArrayList nodes) {
    if (range == null || range.getStartContainer() == null || getEditorKit() == null) {
      return;
    }
    BlockLevelIterator iterator = getEditorKit().getBlockLevelIterator();
    ArrayList found = new ArrayList();
    // the matching ancestors of the start, outermost first
    ArrayList ancestors = new ArrayList();
    for (Node node = range.getStartContainer(); node != null; node = node.getParentNode()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && iterator.isSpecifiedNode(node, elementConfig)) {
        ancestors.add(0, node);
      }
    }
    found.addAll(ancestors);
    // the matching elements that start within the range
    if (!range.getCollapsed()) {
      Node node = firstNodeAfter(range.getStartContainer(), range.getStartOffset());
      BoundaryPoint end = new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
      while (node != null && BoundaryPoint.compareBoundaryPoints(BoundaryPoint.createBefore(node), end) < 0) {
        if (node.getNodeType() == Node.ELEMENT_NODE && iterator.isSpecifiedNode(node, elementConfig)) {
          found.add(node);
        }
        node = nextInDocument(node);
      }
    }
    if (getBackwards()) {
      for (int i = found.size() - 1; i >= 0; i--) {
        if (!nodes.contains(found.get(i))) {
          nodes.add(found.get(i));
        }
      }
    }
    else {
      for (int i = 0; i < found.size(); i++) {
        if (!nodes.contains(found.get(i))) {
          nodes.add(found.get(i));
        }
      }
    }
  }

  /**
   * Returns the first node that starts at or after the position, in document order.
   */
  private static Node firstNodeAfter(Node container, int offset) {
    if (container.getNodeType() == Node.TEXT_NODE || container.getNodeType() == Node.CDATA_SECTION_NODE
        || container.getNodeType() == Node.COMMENT_NODE || container.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
      return nextSkippingChildren(container);
    }
    Node child = container.getFirstChild();
    for (int i = 0; child != null && i < offset; i++) {
      child = child.getNextSibling();
    }
    return child != null ? child : nextSkippingChildren(container);
  }

  private static Node nextInDocument(Node node) {
    if (node.getFirstChild() != null) {
      return node.getFirstChild();
    }
    return nextSkippingChildren(node);
  }

  private static Node nextSkippingChildren(Node node) {
    while (node != null) {
      if (node.getNextSibling() != null) {
        return node.getNextSibling();
      }
      node = node.getParentNode();
    }
    return null;
  }

  public boolean equals(Object object) {
    if (object instanceof BlockLevelCollector) {
      BlockLevelCollector other = (BlockLevelCollector) object;
      return other.getEditorKit() == getEditorKit() && other.getBackwards() == getBackwards()
          && other.elementConfig == elementConfig && other.returnType == returnType;
    }
    return false;
  }

  public int hashCode() {
    return elementConfig.hashCode() * 31 + returnType;
  }

  public Object clone() {
    return new BlockLevelCollector(this);
  }
}
