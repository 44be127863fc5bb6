package com.dallator.util.dom;

import com.dallator.util.ObjectHandler;
import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

/**
 * A list of section handlers that handles a section by handing it to each handler in list order
 * until one returns true; the list then returns true as well (for filters: the section is
 * rejected as soon as one filter rejects it).
 */
public class SectionHandlerList implements SectionHandler, ObjectHandler {

  private final ArrayList handlers = new ArrayList();

  public SectionHandlerList() {
  }

  /**
   * Adds the handler; returns false for null.
   */
  public boolean add(SectionHandler handler) {
    return handler != null && handlers.add(handler);
  }

  /**
   * Removes the first occurrence of the handler (compared by identity).
   */
  public boolean remove(SectionHandler handler) {
    return SystemToolkit.removeObject(handlers, handler);
  }

  /**
   * Removes all handlers; returns true if there were any.
   */
  public boolean removeAll() {
    boolean had = !handlers.isEmpty();
    handlers.clear();
    return had;
  }

  public SectionHandler get(int index) {
    return (SectionHandler)handlers.get(index);
  }

  public int getSize() {
    return handlers.size();
  }

  public boolean handleSection(Section section) {
    if (section != null) {
      for (int i = 0; i < handlers.size(); i++) {
        if (((SectionHandler)handlers.get(i)).handleSection(section)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Handles a Section object as handleSection does; other objects give false.
   */
  public boolean handleObject(Object object) {
    return object instanceof Section && handleSection((Section)object);
  }

  public String toString() {
    return SystemToolkit.getSimpleClassName(getClass()) + "[handlers=" + handlers + "]";
  }
}
