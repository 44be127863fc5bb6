package com.dallator.edf.editop;

import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * A list of element handlers that acts as one handler: an element is handled when one of the
 * handlers handles it; the handlers are asked in the order they were added.
 */
public class ElementHandlerList implements ElementHandler {

  private final ArrayList handlers = new ArrayList();

  /**
   * Adds the handler; returns false for null or a handler already in the list.
   */
  public boolean add(ElementHandler handler) {
    if (handler != null && !handlers.contains(handler)) {
      return handlers.add(handler);
    }
    return false;
  }

  public boolean remove(ElementHandler handler) {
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

  public ElementHandler get(int index) {
    return (ElementHandler) handlers.get(index);
  }

  /**
   * Returns true as soon as a handler returns true for the element.
   */
  public boolean handleElement(Range element) {
    for (int i = 0; i < handlers.size(); i++) {
      if (((ElementHandler) handlers.get(i)).handleElement(element)) {
        return true;
      }
    }
    return false;
  }
}
