package com.dallator.edf.editop;

import org.w3c.dom.ranges.Range;

/**
 * Handles the elements an iteration meets; an element is given as the range that selects it (a
 * Block for a paragraph). Returning true ends the iteration (the element is the one looked for)
 * or, for a filter, accepts the element.
 */
public interface ElementHandler {

  public boolean handleElement(Range element);
}
