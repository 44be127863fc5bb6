package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Splits a range into its block-level parts: the fragment of the block the range starts in, the
 * elements the range encloses completely, and the fragment of the block it ends in. The type
 * tells which parts there are, as a bit set: 1 a start fragment, 2 an end fragment in another
 * block than the start, 4 enclosed elements. A range within one block has type 1, a range from
 * one block into the next type 3.
 * <p>
 * The getters take a flag: with false, the end block and end fragment are returned only when the
 * range ends in another block than it starts in; with true they fall back to the start block and
 * fragment. The start getters return the same for both.
 */
public class ElementRange {

  public static final int START_FRAGMENT = 1;
  public static final int END_FRAGMENT = 2;
  public static final int ELEMENTS = 4;

  private XMLEditorKit editorKit;

  private int type;
  private Block startBlock;
  private Block endBlock;
  private BoundaryContainer startFragment;
  private BoundaryContainer endFragment;
  private BoundaryContainer startElement;
  private BoundaryContainer endElement;

  public ElementRange() {
  }

  public ElementRange(XMLEditorKit editorKit, Range range) {
    this.editorKit = editorKit;
    determineRange(range);
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  /**
   * Splits the range into its parts.
   */
  public void determineRange(Range range) {
    clear();
    if (range == null || editorKit == null || range.getStartContainer() == null) {
      return;
    }
    BoundaryPoint start = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
    BoundaryPoint end = new BoundaryPoint(range.getEndContainer(), range.getEndOffset());
    Block first = editorKit.getBlockToolkit().determineBlock(start);
    Block last = editorKit.getBlockToolkit().determineBlock(end);

    if (first.equals(last)) {
      startBlock = first;
      startFragment = new BoundaryContainer(start, end);
      type = START_FRAGMENT;
      return;
    }

    BoundaryPoint betweenStart = start;
    BoundaryPoint betweenEnd = end;
    if (!first.isEmpty()) {
      startBlock = first;
      startFragment = new BoundaryContainer(start, first.getEndPosition());
      betweenStart = first.getEndPosition();
      type |= START_FRAGMENT;
    }
    if (!last.isEmpty()) {
      endBlock = last;
      endFragment = new BoundaryContainer(last.getStartPosition(), end);
      betweenEnd = last.getStartPosition();
      type |= END_FRAGMENT;
    }
    Node firstNode = nodeAfter(betweenStart);
    Node lastNode = nodeBefore(betweenEnd);
    if (firstNode != null && lastNode != null) {
      BoundaryContainer firstRange = new BoundaryContainer(firstNode);
      BoundaryContainer lastRange = new BoundaryContainer(lastNode);
      if (BoundaryPoint.compareBoundaryPoints(firstRange.getStartContainer(), firstRange.getStartOffset(),
          lastRange.getEndContainer(), lastRange.getEndOffset()) < 0
          && BoundaryPoint.compareBoundaryPoints(betweenStart.getContainer(), betweenStart.getOffset(),
              firstRange.getStartContainer(), firstRange.getStartOffset()) <= 0
          && BoundaryPoint.compareBoundaryPoints(lastRange.getEndContainer(), lastRange.getEndOffset(),
              betweenEnd.getContainer(), betweenEnd.getOffset()) <= 0) {
        startElement = firstRange;
        endElement = lastRange;
        type |= ELEMENTS;
      }
    }
  }

  /**
   * Returns the first node that starts at or after the point, climbing out of containers that
   * end at the point.
   */
  private static Node nodeAfter(BoundaryPoint point) {
    Node container = point.getContainer();
    int offset = point.getOffset();
    if (container.getNodeType() == Node.TEXT_NODE || container.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (offset > 0) {
        offset = DOMToolkit.indexOf(container) + 1;
        container = container.getParentNode();
      }
      else {
        return container;
      }
    }
    while (container != null) {
      Node child = DOMToolkit.getChild(container, offset);
      if (child != null) {
        return child;
      }
      Node parent = container.getParentNode();
      if (parent == null) {
        return null;
      }
      offset = DOMToolkit.indexOf(container) + 1;
      container = parent;
    }
    return null;
  }

  /**
   * Returns the last node that ends at or before the point, climbing out of containers that
   * start at the point.
   */
  private static Node nodeBefore(BoundaryPoint point) {
    Node container = point.getContainer();
    int offset = point.getOffset();
    if (container.getNodeType() == Node.TEXT_NODE || container.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (offset < container.getNodeValue().length()) {
        offset = DOMToolkit.indexOf(container);
        container = container.getParentNode();
      }
      else {
        return container;
      }
    }
    while (container != null) {
      if (offset > 0) {
        Node child = DOMToolkit.getChild(container, offset - 1);
        if (child != null) {
          return child;
        }
      }
      Node parent = container.getParentNode();
      if (parent == null) {
        return null;
      }
      offset = DOMToolkit.indexOf(container);
      container = parent;
    }
    return null;
  }

  private void clear() {
    type = 0;
    startBlock = null;
    endBlock = null;
    startFragment = null;
    endFragment = null;
    startElement = null;
    endElement = null;
  }

  /**
   * Returns the parts as a bit set of START_FRAGMENT, END_FRAGMENT and ELEMENTS.
   */
  public int getType() {
    return type;
  }

  /**
   * Locks the parts, so they keep their content while the document is edited.
   */
  public void lock() {
    lock(startBlock);
    lock(endBlock);
    lock(startFragment);
    lock(endFragment);
    lock(startElement);
    lock(endElement);
  }

  private static void lock(BoundaryContainer range) {
    if (range != null) {
      range.lock(true);
    }
  }

  public Block getStartBlock(boolean fallback) {
    return startBlock;
  }

  public Block getEndBlock(boolean fallback) {
    if (endBlock == null && fallback && (type & ELEMENTS) == 0) {
      return startBlock;
    }
    return endBlock;
  }

  public BoundaryContainer getStartFragment(boolean fallback) {
    return startFragment;
  }

  public BoundaryContainer getEndFragment(boolean fallback) {
    if (endFragment == null && fallback && (type & ELEMENTS) == 0) {
      return startFragment;
    }
    return endFragment;
  }

  /**
   * Returns the first element the range encloses, or null.
   */
  public BoundaryContainer getStartElement(boolean fallback) {
    return startElement;
  }

  /**
   * Returns the last element the range encloses, or null.
   */
  public BoundaryContainer getEndElement(boolean fallback) {
    return endElement;
  }
}
