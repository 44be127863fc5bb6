package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.BoundaryContainer;

/**
 * Accepts an inline fragment whose format for the set's descriptor is one of the set's formats.
 * Used as the condition of an inline formatting rule, for example to remove an anchor only when
 * it carries no bookmark id (the set holding just the empty bookmark format).
 */
public class FormatSetInlineFragmentHandler implements InlineFragmentHandler {

  private final InlineToolkit inlineToolkit;
  private final FormatSet formatSet;

  public FormatSetInlineFragmentHandler(InlineToolkit inlineToolkit, FormatSet formatSet) {
    super();
    this.inlineToolkit = inlineToolkit;
    this.formatSet = formatSet;
  }

  public boolean handleInlineFragment(Block block, BoundaryContainer range) {
    if (formatSet == null || range == null) {
      return false;
    }
    Format format = inlineToolkit.getFormatForBlockFragment(range, block, formatSet.getFormatDescriptor());
    return format != null && formatSet.contains(format);
  }
}
