package com.dallator.edf.editop;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A task run on the blocks a selection covers, one block at a time, with the part of the block
 * the selection covers.
 */
public interface EditVisitor {

  /**
   * Visits the block (given as its range) and the covered part of it, from (startContainer,
   * startOffset) to (endContainer, endOffset); returns true to end the visits.
   */
  public boolean visit(Range block, Node startContainer, int startOffset, Node endContainer, int endOffset);
}
