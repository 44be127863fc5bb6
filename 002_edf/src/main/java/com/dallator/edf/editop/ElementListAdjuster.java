package com.dallator.edf.editop;

/**
 * Turns an element list into the list an edit should work on, for example by widening a caret
 * position to the word or element around it.
 */
public interface ElementListAdjuster {

  public ElementList adjustList(ElementList elementList);
}
