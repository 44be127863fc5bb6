package com.dallator.edf.editop;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.NodeHandler;

import org.w3c.dom.Node;

/**
 * Accepts the nodes whose format for the descriptor of the format set lies in the set (for
 * example: a list whose list-style-type is one of the numbering styles).
 */
public class FormatSetNodeHandler implements NodeHandler {

  private final FormatSet formatSet;

  public FormatSetNodeHandler(FormatSet formatSet) {
    this.formatSet = formatSet;
  }

  public FormatSet getFormatSet() {
    return formatSet;
  }

  /**
   * Returns true if the node's format is in the set.
   */
  public boolean handleNode(Node node) {
    if (formatSet == null || node == null) {
      return false;
    }
    FormatDescriptor descriptor = formatSet.getFormatDescriptor();
    if (descriptor == null) {
      return false;
    }
    Format format = descriptor.isSameFormat(node) ? descriptor.getFormat(node) : descriptor.getEmptyFormat();
    return format != null && formatSet.contains(format);
  }
}
