package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A {@link Block} under the names some callers use: the block at a position, with the block
 * queries under their other names. A block range is a block, so it can be handed to every
 * operation that takes a block.
 */
public class BlockRange extends Block {

  public BlockRange(XMLEditorKit editorKit) {
    super(editorKit);
  }

  /**
   * Creates the block that holds the given position.
   */
  public BlockRange(BoundaryPoint position, XMLEditorKit editorKit) {
    super(position, editorKit);
  }

  /**
   * Creates the block that holds the given position.
   */
  public BlockRange(Node container, int offset, XMLEditorKit editorKit) {
    super(container, offset, editorKit);
  }

  /**
   * Creates a block covering the given range, for example a copy of another block.
   */
  public BlockRange(Range range, XMLEditorKit editorKit) {
    super(range, editorKit);
  }

  public BlockRange(Node startContainer, int startOffset, Node endContainer, int endOffset, XMLEditorKit editorKit) {
    super(startContainer, startOffset, endContainer, endOffset, editorKit);
  }

  /**
   * Returns the block element, or null for an anonymous block.
   */
  public Node getBlockNode() {
    return getBlockElement();
  }

  /**
   * Returns the node that contains the block's content.
   */
  public Node getContainerNode() {
    return getBlockContainer();
  }

  /**
   * Returns true if the block has no element of its own.
   */
  public boolean isImplicit() {
    return isAnonymous();
  }

  /**
   * Returns true if the block has no element of its own, so it has no id either.
   */
  public boolean isVirtual() {
    return isAnonymous();
  }

  /**
   * Returns true if no editable block could be determined for the position: the range is not
   * within a block container.
   */
  public boolean isStatic() {
    return getStartContainer() == null || getBlockContainer() == null;
  }

  /**
   * Returns true if the block has no content.
   */
  public boolean isEmptyBlock() {
    return isEmpty();
  }

  public BoundaryPoint getStartPosition() {
    return getStartBoundaryPoint();
  }

  public BoundaryPoint getEndPosition() {
    return getEndBoundaryPoint();
  }

  /**
   * Returns a copy of the block's range.
   */
  public Range getSelectionRange() {
    return new BoundaryContainer(this);
  }

  /**
   * Returns true if the block and the given range share a part or touch.
   */
  public boolean intersects(Range range) {
    if (range == null || getStartContainer() == null) {
      return false;
    }
    return BoundaryPoint.compareBoundaryPoints(getStartContainer(), getStartOffset(), range.getEndContainer(), range.getEndOffset()) <= 0
        && BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), getEndContainer(), getEndOffset()) <= 0;
  }

  /**
   * Returns the next block, or null.
   */
  public BlockRange next() {
    Block block = getNextBlock();
    return block != null ? new BlockRange(block, getEditorKit()) : null;
  }

  /**
   * Returns the previous block, or null.
   */
  public BlockRange previous() {
    Block block = getPreviousBlock();
    return block != null ? new BlockRange(block, getEditorKit()) : null;
  }
}
