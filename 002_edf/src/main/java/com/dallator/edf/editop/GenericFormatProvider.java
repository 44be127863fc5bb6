package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatFilter;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Provides the formats of the elements of any element list of the editor kit: of blocks (through
 * the block toolkit), of the inline fragments of a block (block fragment lists, through the
 * inline toolkit), of nodes and of ranges that select elements.
 */
public class GenericFormatProvider implements FormatFilter {

  private final XMLEditorKit editorKit;

  public GenericFormatProvider(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public Format getFormat(Object object, FormatDescriptor descriptor) {
    if (descriptor == null || object == null) {
      return null;
    }
    if (object instanceof Block) {
      return editorKit.getFormatForBlock((Block) object, descriptor);
    }
    if (object instanceof BlockFragmentList) {
      return editorKit.getInlineToolkit().getFormatForBlockFragmentList((BlockFragmentList) object, descriptor, false);
    }
    if (object instanceof Node) {
      return editorKit.getFormatForNode((Node) object, descriptor);
    }
    if (object instanceof Range) {
      return editorKit.getFormatForElement((Range) object, descriptor);
    }
    return null;
  }
}
