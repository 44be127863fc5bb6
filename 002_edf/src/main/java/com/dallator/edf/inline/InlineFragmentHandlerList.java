package com.dallator.edf.inline;

import com.dallator.edf.block.Block;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A list for inline fragment handlers.
 */
public class InlineFragmentHandlerList implements InlineFragmentHandler {

  /**
   * The handlers for this list.
   */
  private ArrayList handlers;

  /**
   * The flag that indicates that all handlers must return <code>true</code>.
   */
  private boolean requireAll;

  /**
   * A read-only wrapper to enable fast method access.
   *
   * @see #toInlineFragmentHandler()
   */
  private ConstInlineFragmentHandlerList constHandlers;

  /**
   * Creates a handler list instance that returns <code>true</code> as soon as
   * one contained handler returns <code>true</code>.
   */
  public InlineFragmentHandlerList() {
  }

  /**
   * Creates a handler list instance.
   *
   * @param requireAll If <code>true</code>, all handlers in this list must return
   *          <code>true</code> for the list to return <code>true</code>. If
   *          <code>false</code>, the first handler returning <code>true</code>
   *          makes the list return <code>true</code>.
   */
  public InlineFragmentHandlerList(boolean requireAll) {
    this.requireAll = requireAll;
  }

  /**
   * Adds the specified filter to this list.
   *
   * @param handler The mandatory filter to add.
   * @return <code>true</code> if the filter was successfully added.
   */
  public boolean add(InlineFragmentHandler handler) {
    if (handler != null) {
      if (handlers == null) {
        handlers = new ArrayList();
      }
      // Any change invalidates the cached array wrapper, which is rebuilt on the next
      // toInlineFragmentHandler call.
      constHandlers = null;
      return handlers.add(handler);
    }
    return false;
  }

  /**
   * Add all filters of the given filter list.
   *
   * @param list The source filter list.
   * @return <code>true</code> if at least one filter was added.
   */
  public boolean addAll(InlineFragmentHandlerList list) {
    int i, size;
    boolean result = false;

    // A null list throws NullPointerException; null entries are skipped by add.
    size = list.getSize();
    for (i = 0; i < size; i++) {
      if (add(list.get(i))) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Removes the specified filter from this list.
   *
   * @param handler The mandatory filter to remove.
   * @return <code>true</code> if the filter was successfully removed.
   */
  public boolean remove(InlineFragmentHandler handler) {
    if ((handlers != null) && (handler != null)) {
      int i, size;
      size = handlers.size();
      for (i = 0; i < size; i++) {
        // Matching is by identity, not equals, so an equal but distinct handler is not removed.
        if (handlers.get(i) == handler) {
          handlers.remove(i);
          if (handlers.isEmpty()) {
            // The list is dropped when empty, so get returns null and handleInlineFragment returns
            // false again.
            handlers = null;
          }
          constHandlers = null;
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Removes all filters from this list.
   *
   * @return <code>true</code> if this list was not empty.
   */
  public boolean removeAll() {
    if (handlers != null) {
      handlers.clear();
      handlers = null;
      constHandlers = null;
      return true;
    }
    return false;
  }

  /**
   * Gets the number of filters in this list.
   *
   * @return The number of filters.
   */
  public int getSize() {
    if (handlers != null) {
      return handlers.size();
    }
    return 0;
  }

  /**
   * Gets the filter that was added at the specified index.
   *
   * @param index The filter index.
   * @return The filter instance, or <code>null</code> if the list is empty.
   */
  public InlineFragmentHandler get(int index) {
    if (handlers != null) {
      return (InlineFragmentHandler) handlers.get(index);
    }
    return null;
  }

  /**
   * Translates this list into an array based read-only handler, used for
   * iterating purposes.
   *
   * @return A read-only inline fragment handler.
   */
  public InlineFragmentHandler toInlineFragmentHandler() {
    if (constHandlers == null) {
      // The wrapper is a snapshot of the current handlers; later changes are reflected only after
      // add, remove or removeAll reset it.
      constHandlers = new ConstInlineFragmentHandlerList(handlers, requireAll);
    }
    return constHandlers;
  }

  @Override
  public boolean handleInlineFragment(Block block,
                                      BoundaryContainer range) {
    // A null block or range, or no handlers, yields false in both modes.
    if ((block != null) && (range != null) && (handlers != null)) {
      int i, size;
      size = handlers.size();
      if (requireAll) {
        // With requireAll, an empty list returns false, not true; the first false result stops
        // evaluation.
        if (size > 0) {
          for (i = 0; i < size; i++) {
            if (!((InlineFragmentHandler) handlers.get(i)).handleInlineFragment(block, range)) {
              return false;
            }
          }
          return true;
        }
      } else {
        // In any-mode, evaluation stops at the first handler returning true, so later handlers are
        // not called.
        for (i = 0; i < size; i++) {
          if (((InlineFragmentHandler) handlers.get(i)).handleInlineFragment(block, range)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A read-only wrapper for building high-performance filter lists.
   */
  private static final class ConstInlineFragmentHandlerList implements
      InlineFragmentHandler {

    /**
     * The array for fast access.
     */
    private final InlineFragmentHandler[] handlerArray;

    /**
     * The flag that indicates that all handlers must return <code>true</code>.
     */
    private final boolean requireAll;

    /**
     * Creates a wrapper instance for the specified filters.
     *
     * @param list The optional source list.
     * @param requireAll True if all handlers should handle the inline element
     *          range.
     */
    public ConstInlineFragmentHandlerList(List list, boolean requireAll) {
      if (list != null) {
        // The handlers are copied into an array, so changes to the source list do not affect this
        // wrapper.
        this.handlerArray = (InlineFragmentHandler[]) list.toArray(new InlineFragmentHandler[list.size()]);
      } else {
        this.handlerArray = null;
      }
      this.requireAll = requireAll;
    }

    @Override
    public boolean handleInlineFragment(Block block,
                                        BoundaryContainer range) {
      // Unlike the list, this wrapper accepts a null block and passes it on to the handlers.
      if ((range != null) && (handlerArray != null)) {
        int i = 0;
        int size = handlerArray.length;
        if (requireAll) {
          if (size > 0) {
            for (i = 0; i < size; i++) {
              if (!handlerArray[i].handleInlineFragment(block, range)) {
                return false;
              }
            }
            return true;
          }
        } else {
          for (i = 0; i < size; i++) {
            if (handlerArray[i].handleInlineFragment(block, range)) {
              return true;
            }
          }
        }
      }
      return false;
    }
  }
}
