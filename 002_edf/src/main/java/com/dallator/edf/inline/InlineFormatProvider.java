package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.StyleFormatDescriptor;

import org.w3c.dom.ranges.Range;

/**
 * Supplies the inline format of a block fragment list: the format that all its fragments share,
 * or the undefined format if they differ. The format of a fragment is the one of the nearest
 * element within the block that carries a format of the descriptor, else the empty format. Style
 * descriptors are answered from the computed styles by a {@link StyleInlineFormatProvider}.
 */
class InlineFormatProvider implements FormatProvider {

  private final InlineToolkit inlineToolkit;
  private StyleInlineFormatProvider styleProvider;

  InlineFormatProvider(InlineToolkit inlineToolkit) {
    super();
    this.inlineToolkit = inlineToolkit;
  }

  public Format getFormat(Object object, FormatDescriptor descriptor) {
    if (!(object instanceof BlockFragmentList) || descriptor == null) {
      return null;
    }
    if (descriptor instanceof StyleFormatDescriptor && inlineToolkit.getEditorKit() != null) {
      if (styleProvider == null) {
        styleProvider = new StyleInlineFormatProvider(inlineToolkit.getEditorKit());
      }
      return styleProvider.getFormat(object, descriptor);
    }
    BlockFragmentList fragments = (BlockFragmentList) object;
    Block block = fragments.getBlock();
    Format consensus = null;
    int count = fragments.size();
    for (int i = 0; i < count; i++) {
      Format format = inlineToolkit.getFormatForBlockFragment((Range) fragments.get(i), block, descriptor);
      if (consensus == null) {
        consensus = format;
      } else if (!consensus.equals(format)) {
        return descriptor.getUndefinedFormat();
      }
    }
    return consensus != null ? consensus : descriptor.getUndefinedFormat();
  }
}
