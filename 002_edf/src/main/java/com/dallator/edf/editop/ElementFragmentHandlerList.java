package com.dallator.edf.editop;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A list of element fragment handlers that acts as one handler: a fragment is handled when one of
 * the handlers handles it; the handlers are asked in the order they were added.
 */
public class ElementFragmentHandlerList implements ElementFragmentHandler {

  private final ArrayList handlers = new ArrayList();

  /**
   * Adds the handler; returns false for null or a handler already in the list.
   */
  public boolean add(ElementFragmentHandler handler) {
    if (handler != null && !handlers.contains(handler)) {
      return handlers.add(handler);
    }
    return false;
  }

  public boolean remove(ElementFragmentHandler handler) {
    return handlers.remove(handler);
  }

  /**
   * Removes all handlers; returns true if there were any.
   */
  public boolean removeAll() {
    boolean hadHandlers = !handlers.isEmpty();
    handlers.clear();
    return hadHandlers;
  }

  public int getSize() {
    return handlers.size();
  }

  public ElementFragmentHandler get(int index) {
    return (ElementFragmentHandler) handlers.get(index);
  }

  /**
   * Returns true as soon as a handler returns true for the fragment.
   */
  public boolean handleElementFragment(Range element, Node startContainer, int startOffset, Node endContainer, int endOffset) {
    for (int i = 0; i < handlers.size(); i++) {
      if (((ElementFragmentHandler) handlers.get(i)).handleElementFragment(element, startContainer, startOffset, endContainer, endOffset)) {
        return true;
      }
    }
    return false;
  }
}
