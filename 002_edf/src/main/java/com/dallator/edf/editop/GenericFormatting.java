package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormattingOperation;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.inline.InlineFormattingOperation;

import java.util.ArrayList;

/**
 * Applies a format to the elements of any element list, whatever kind of elements it holds:
 * blocks are formatted as blocks (BlockFormattingOperation), the inline fragments of blocks
 * (block fragment lists) as inline content (InlineFormattingOperation), and all other elements
 * (nodes, ranges that select elements) as elements (ElementFormattingOperation). The formatting
 * actions of the editor kit use it with the inline-level and block-level element lists.
 */
public class GenericFormatting extends FormattingOperation {

  private BlockFormattingOperation blockFormatting;
  private InlineFormattingOperation inlineFormatting;
  private ElementFormattingOperation elementFormatting;

  public GenericFormatting() {
    this(null);
  }

  public GenericFormatting(XMLEditorKit editorKit) {
    super(editorKit, "Formatting");
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (blockFormatting != null) {
      blockFormatting.setEditorKit(editorKit);
    }
    if (inlineFormatting != null) {
      inlineFormatting.setEditorKit(editorKit);
    }
    if (elementFormatting != null) {
      elementFormatting.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {
    ElementList elementList = getElementList();
    if (elementList == null || getFormat() == null || getEditorKit() == null) {
      return;
    }
    ArrayList blocks = new ArrayList();
    ArrayList fragments = new ArrayList();
    ArrayList elements = new ArrayList();
    int size = elementList.getSize();
    for (int i = 0; i < size; i++) {
      Object element = elementList.getElementAt(i);
      if (element instanceof Block) {
        blocks.add(element);
      }
      else if (element instanceof BlockFragmentList) {
        fragments.add(element);
      }
      else if (element != null) {
        elements.add(element);
      }
    }
    if (!elements.isEmpty()) {
      if (elementFormatting == null) {
        elementFormatting = new ElementFormattingOperation(getEditorKit());
      }
      run(elementFormatting, elements);
    }
    if (!fragments.isEmpty()) {
      if (inlineFormatting == null) {
        inlineFormatting = new InlineFormattingOperation(getEditorKit());
      }
      run(inlineFormatting, fragments);
    }
    if (!blocks.isEmpty()) {
      if (blockFormatting == null) {
        blockFormatting = new BlockFormattingOperation(getEditorKit());
      }
      run(blockFormatting, blocks);
    }
  }

  private void run(FormattingOperation operation, ArrayList elements) {
    operation.setElementList(new DefaultElementList(elements, getElementList().getSelectionDescriptor()));
    operation.setFormat(getFormat());
    operation.setFormatIterator(getFormatIterator());
    operation.setBoundaryContainerList(getBoundaryContainerList());
    operation.setIgnoreReadOnly(getIgnoreReadOnly());
    operation.setRecorder(getRecorder());
    operation.performEditOperation();
  }
}
