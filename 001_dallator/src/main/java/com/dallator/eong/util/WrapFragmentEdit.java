/*
 * Applying the edit normalizes the range and appends the resolved wrapper node to the fragment.
 * Reverting moves the wrapper's children, in order, to the end of the fragment and then removes
 * the wrapper.
 */
package com.dallator.eong.util;

import com.dallator.util.dom.DomRanges;
import com.dallator.util.dom.FragmentEdit;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class WrapFragmentEdit extends FragmentEdit {
  @Override
  protected void applyEdit(DocumentFragment w) {
    setRange(DomRanges.normalize(getRange()));
    w.appendChild(resolveNode(getWrapper()));
  }

  @Override
  protected void revertEdit(DocumentFragment w) {
    Node fragment = resolveNode(getWrapper());
    Node current = fragment.getFirstChild();
    while (current != null) {
      // next is read before the move, because appendChild takes current out of the wrapper and its
      // next sibling could no longer be reached.
      Node next = current.getNextSibling();
      w.appendChild(current);
      current = next;
    }
    w.removeChild(fragment);
  }
}
