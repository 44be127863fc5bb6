package com.dallator.edf.editop;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Handles the part of an element that an iteration over a range covers: the element (as its
 * range) and the fragment of it, from (startContainer, startOffset) to (endContainer, endOffset).
 * Returning true ends the iteration.
 */
public interface ElementFragmentHandler {

  public boolean handleElementFragment(Range element, Node startContainer, int startOffset, Node endContainer, int endOffset);
}
