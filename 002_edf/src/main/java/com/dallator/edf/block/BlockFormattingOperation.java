/*
 * Applies one Format to every Block in the operation's element list through a single reused
 * BlockFormatting. That BlockFormatting prevents anonymous paragraphs and copies the boundary
 * containers, read-only flag and recorder from this operation. All blocks are locked first, and
 * each one is unlocked just before it is formatted. When a FormatIterator is set, each block
 * receives the format that follows its own current one, not the given format.
 */
package com.dallator.edf.block;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import javax.swing.ListModel;

public class BlockFormattingOperation
    extends FormattingOperation {

  private BlockFormatting blockFormatting;

  public BlockFormattingOperation() {
    this(null);
  }

  public BlockFormattingOperation(XMLEditorKit editorKit) {
    super(editorKit, "Block Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {
    beginOperation();
    try {
      ElementList elementList = getElementList();
      Format format = getFormat();
      if (elementList != null && format != null) {
        applyToBlocks(format, asListModel(elementList, format));
      }
    }
    finally {
      endOperation();
    }
  }

  private ListModel asListModel(ElementList elementList, Format format) {
    return elementList;
  }

  /**
   * An empty model does nothing and does not create the BlockFormatting helper.
   */
  private void applyToBlocks(Format format, ListModel model) {
    int size = model.getSize();
    if (size > 0) {
      ensureBlockFormatting();
      blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
      blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      blockFormatting.setRecorder(getRecorder());

      int i;
      // Locks every block before any edit, so blocks not yet formatted are locked while earlier
      // ones change the DOM.
      for (i = 0; i < size; i++) {
        ((BoundaryContainer) model.getElementAt(i)).lock(true);
      }

      for (i = 0; i < size; i++) {
        // The element list must hold Block instances; any other element fails this cast.
        Block block = (Block) model.getElementAt(i);
        block.unlock();
        Format resolvedFormat = resolveFormat(block, format);
        if (resolvedFormat != null) {
          blockFormatting.setBlock(block);
          blockFormatting.setFormat(resolvedFormat);
          blockFormatting.performEditOperation();
        }
      }
    }
  }

  /**
   * With a FormatIterator, returns the format following the block's current format for the same
   * descriptor. Without an iterator, or when the block has no such format, the original format is
   * returned unchanged.
   */
  private Format resolveFormat(Block block, Format originalFormat) {
    FormatIterator formatIterator = getFormatIterator();
    if (formatIterator != null) {
      Format originalBlockFormat = getBlockToolkit().getFormatForBlock(block, originalFormat.getFormatDescriptor());
      if (originalBlockFormat != null) {
        return formatIterator.next(originalBlockFormat);
      }
    }
    return originalFormat;
  }

  private void beginOperation() {
  }

  private void endOperation() {
  }

  private void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(getEditorKit());
      blockFormatting.setPreventAnonymousParagraphs(true);
    }
  }

}
