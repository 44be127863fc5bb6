package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import javax.swing.ListModel;

/**
 * A list of the elements an edit works on (ranges of elements, blocks, nodes or block fragment
 * lists), together with the selection they were taken from. Listeners learn when the elements
 * change, for example when the caret moves.
 */
public interface ElementList extends ListModel {

  /**
   * Returns the selection the elements were collected from, or null.
   */
  public SelectionDescriptor getSelectionDescriptor();
}
