package com.dallator.edf.action;

import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

/**
 * An ordered list of context handlers.
 */
public class ContextHandlerList {

    /**
     * The list of all ContextHandler objects.
     */
    private ArrayList handlers = new ArrayList();

    /**
     * Asks the ContextHandlers in this list in order to handle the current context. Once a ContextHandler
     * has handled it, the remaining ContextHandlers are not asked.
     *
     * @return true if one of the handlers handled the context, false otherwise
     */
    public boolean handle() {
        boolean result = false;
        int length = handlers.size();
        if (length > 0) {
            // The loop iterates over a snapshot, so handlers may add or remove entries of this
            // list during handle() without disturbing it. Such changes take effect on the next
            // call.
            Object[] handlers = this.handlers.toArray();
            for (int i = 0; i < length; i++) {
                try {
                    if (((ContextHandler)handlers[i]).handle()) {
                        result = true;
                        break;
                    }
                } catch (Throwable throwable) {
                    // A failing handler is printed and treated as not having handled the context,
                    // and the next handler is asked.
                    throwable.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Adds a handler to the start of this ContextHandler list.
     */
    public void addFirst(ContextHandler handler) {
        if (handler != null) {
            handlers.add(0, handler);
        }
    }

    /**
     * Adds a handler to the end of this ContextHandler list.
     */
    public void addLast(ContextHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /**
     * Inserts a handler before the reference handler in this ContextHandler list.
     */
    public void insertBefore(ContextHandler referenceHandler, ContextHandler handler) {
        if (handler != null) {
            // indexOf matches by equals and takes the first occurrence. If the reference handler
            // is absent, nothing is inserted. Duplicates are not rejected anywhere in this list.
            int index = handlers.indexOf(referenceHandler);
            if (index != -1) {
                handlers.add(index, handler);
            }
        }
    }

    /**
     * Inserts a handler after the reference handler in this ContextHandler list.
     */
    public void insertAfter(ContextHandler referenceHandler, ContextHandler handler) {
        if (handler != null) {
            int index = handlers.indexOf(referenceHandler);
            if (index != -1) {
                // When the reference is the last entry, index + 1 equals the size, which add
                // accepts as an append.
                handlers.add(index + 1, handler);
            }
        }
    }

    /**
     * Removes the given handler from this ContextHandler list.
     *
     * @return true if the given handler was found in this ContextHandler list and removed, false otherwise
     */
    public boolean remove(ContextHandler handler) {
        if (handler != null) {
            // Removes only the first occurrence when the handler was added more than once.
            return handlers.remove(handler);
        } else {
            return false;
        }
    }

    /**
     * Returns the number of handlers in this ContextHandler list.
     */
    public int getSize() {
        return handlers.size();
    }

    /**
     * Returns the ContextHandler at the specified index of this ContextHandler list. Returns null if
     * the given index is out of range.
     */
    public ContextHandler getContextHandler(int index) {
        if (index >= 0 && index < handlers.size()) {
            return (ContextHandler)handlers.get(index);
        } else {
            return null;
        }
    }

    /**
     * Determines whether a given handler occurs in this ContextHandler list.
     */
    public boolean contains(ContextHandler handler) {
        if (handler != null) {
            return handlers.contains(handler);
        } else {
            return false;
        }
    }

    /**
     * Removes all handlers from this ContextHandler list.
     */
    public void clear() {
        handlers.clear();
    }

    /**
     * Returns a string describing this ContextHandlerList.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Example: two handlers give the simple class name followed by "[a,b]", where each entry
        // is rendered by its own toString().
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        int size = handlers.size();
        for (int i = 0; i < size; i++) {
            buffer.append(handlers.get(i));
            if (i < size - 1) {
                buffer.append(",");
            }
        }
        buffer.append("]");
        return buffer.toString();
    }

}
