package com.dallator.edf.inline;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.FormatDescriptor;

import org.w3c.dom.Node;

/**
 * Requirement that an inline format can be applied to the element list: the list of block
 * fragment lists is not empty (see {@link ElementListRequirement}), a format descriptor is set,
 * and no block of the list lies in a paragraph container that may not be formatted.
 */
public class InlineFormatRequirement extends ElementListRequirement {

  private InlineToolkit inlineToolkit;
  private FormatDescriptor formatDescriptor;

  public InlineFormatRequirement() {
    super();
  }

  public void setInlineToolkit(InlineToolkit inlineToolkit) {
    this.inlineToolkit = inlineToolkit;
    updateBooleanValue();
  }

  public InlineToolkit getInlineToolkit() {
    return inlineToolkit;
  }

  public void setFormatDescriptor(FormatDescriptor formatDescriptor) {
    this.formatDescriptor = formatDescriptor;
    updateBooleanValue();
  }

  public FormatDescriptor getFormatDescriptor() {
    return formatDescriptor;
  }

  protected boolean determineBooleanValue() {
    if (!super.determineBooleanValue() || inlineToolkit == null || formatDescriptor == null) {
      return false;
    }
    XMLEditorKit editorKit = inlineToolkit.getEditorKit();
    ElementList list = getElementList();
    if (editorKit == null || list == null) {
      return false;
    }
    for (int i = 0; i < list.getSize(); i++) {
      Object element = list.getElementAt(i);
      if (element instanceof BlockFragmentList) {
        Block block = ((BlockFragmentList) element).getBlock();
        Node container = (block != null) ? editorKit.getBlockToolkit().getParagraphContainer(block) : null;
        if (container == null || editorKit.isRestrictedNode(container, true, RestrictionSet.NO_FORMATTING)) {
          return false;
        }
      }
    }
    return true;
  }
}
