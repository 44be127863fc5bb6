package com.dallator.edf.format;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

import com.dallator.util.dom.RangeToolkit;

/**
 * Finds the format of one descriptor on nodes: a node matches if it carries a format of the
 * descriptor, and the match is that format.
 */
public class FormatMatcher {

  private final FormatDescriptor formatDescriptor;

  public FormatMatcher(FormatDescriptor formatDescriptor) {
    this.formatDescriptor = formatDescriptor;
  }

  public FormatDescriptor getFormatDescriptor() {
    return formatDescriptor;
  }

  /**
   * Returns the format of the descriptor the node carries, or null.
   */
  public Format match(Node node) {
    if (node != null && formatDescriptor != null && formatDescriptor.isSameFormat(node)) {
      return formatDescriptor.getFormat(node);
    }
    return null;
  }

  /**
   * Returns the format of the descriptor the element of the range carries, or null. The element
   * of a range is the single node it selects.
   */
  public Format match(Range range) {
    if (range != null) {
      return match(RangeToolkit.getSingleNodeFragmentNode(range));
    }
    return null;
  }
}
