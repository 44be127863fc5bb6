package com.dallator.edf.editop;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatFilter;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Provides the formats of nodes: of a node itself, or of the node a range selects. A node that
 * carries a format of the descriptor gives that format, any other node the descriptor's empty
 * format. Objects that are neither give null.
 */
public class NodeFormatProvider implements FormatFilter {

  public Format getFormat(Object object, FormatDescriptor descriptor) {
    if (descriptor == null) {
      return null;
    }
    Node node = getNode(object);
    if (node == null) {
      return null;
    }
    if (descriptor.isSameFormat(node)) {
      Format format = descriptor.getFormat(node);
      if (format != null) {
        return format;
      }
    }
    return descriptor.getEmptyFormat();
  }

  /**
   * Returns the node the object stands for: the node itself or the node a range selects.
   */
  protected Node getNode(Object object) {
    if (object instanceof Node) {
      return (Node) object;
    }
    if (object instanceof BoundaryContainer) {
      return ((BoundaryContainer) object).determineFragmentNode();
    }
    if (object instanceof Range) {
      return new BoundaryContainer((Range) object).determineFragmentNode();
    }
    return null;
  }
}
