package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DomFragment;

import org.w3c.dom.ranges.Range;

/**
 * Splits a selection range into its block-level parts, as ElementRange does, under the block range
 * and fragment types of the selection navigator: the block the selection starts in and the part
 * of it the selection covers (its bounds), the same for the block it ends in, and the first and
 * last element the selection encloses completely (inner start and end). The flags are those of
 * ElementRange: with false the end block and bounds are only given when the selection ends in
 * another block than it starts in.
 */
public class SelectionHelper {

  private final ElementRange elementRange = new ElementRange();

  public void setEditorKit(XMLEditorKit editorKit) {
    elementRange.setEditorKit(editorKit);
  }

  public XMLEditorKit getEditorKit() {
    return elementRange.getEditorKit();
  }

  /**
   * Sets the selection range and splits it.
   */
  public void setRange(Range range) {
    elementRange.determineRange(range);
  }

  public BlockRange getStartBlock(boolean fallback) {
    return toBlockRange(elementRange.getStartBlock(fallback));
  }

  public BlockRange getEndBlock(boolean fallback) {
    return toBlockRange(elementRange.getEndBlock(fallback));
  }

  public DomFragment getStartBounds(boolean fallback) {
    return toFragment(elementRange.getStartFragment(fallback));
  }

  public DomFragment getEndBounds(boolean fallback) {
    return toFragment(elementRange.getEndFragment(fallback));
  }

  public DomFragment getInnerStart(boolean fallback) {
    return toFragment(elementRange.getStartElement(fallback));
  }

  public DomFragment getInnerEnd(boolean fallback) {
    return toFragment(elementRange.getEndElement(fallback));
  }

  private BlockRange toBlockRange(Block block) {
    if (block == null) {
      return null;
    }
    if (block instanceof BlockRange) {
      return (BlockRange) block;
    }
    return new BlockRange(block, getEditorKit());
  }

  private static DomFragment toFragment(BoundaryContainer range) {
    return range != null ? new DomFragment(range) : null;
  }
}
