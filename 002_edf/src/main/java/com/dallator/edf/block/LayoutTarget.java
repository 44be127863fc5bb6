package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.TargetFormattingOperation;
import com.dallator.edf.format.Format;

/**
 * Lays out a block with a block format: an anonymous block is wrapped in an element of the
 * format, an element block is renamed or attributed (see {@link BlockFormatting}). Used to give
 * an implicit block an element of its own before formats are applied to that element.
 */
public class LayoutTarget extends TargetFormattingOperation {

  private BlockRange blockRange;
  private BlockFormatting blockFormatting;

  public LayoutTarget() {
    this(null);
  }

  public LayoutTarget(XMLEditorKit editorKit) {
    super(editorKit, "Block Layout");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(editorKit);
    }
  }

  /**
   * Sets the block to lay out; it is updated to the new element afterwards.
   */
  public void setBlockRange(BlockRange blockRange) {
    this.blockRange = blockRange;
  }

  public BlockRange getBlockRange() {
    return blockRange;
  }

  public void apply() {
    Format format = getFormat();
    if (blockRange == null || format == null || getEditorKit() == null) {
      return;
    }
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(getEditorKit());
    }
    blockFormatting.setBlock(blockRange);
    blockFormatting.setFormat(format);
    blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
    blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
    blockFormatting.setUpdateList(getUpdateList());
    blockFormatting.setRecorder(getRecorder());
    blockFormatting.performEditOperation();
  }
}
