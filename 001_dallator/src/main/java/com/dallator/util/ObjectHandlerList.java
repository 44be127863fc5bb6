package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The object handler list allows the collection of multiple handlers which will be handle objects in the list order.
 * If one handler returns <code>true</code> the processing will be aborted.
 */
public class ObjectHandlerList implements ObjectHandler {

    /**
     * Stays null while the list is empty. add creates it and remove/removeAll set it back to null,
     * so every reader checks for null first.
     */
    private ArrayList handlers;
    /**
     * Weakly holds the last snapshot built by toObjectHandler. remove and removeAll drop it so the
     * next call builds a fresh one, and so does add.
     */
    private WeakReference cachedHandler;

    /**
     * Creates a list.
     */
    public ObjectHandlerList() {
        super();
    }

    /**
     * Create a list and add all elements of the given list.
     * @param list
     *			the list which should be add to this new list.
     */
    public ObjectHandlerList(final ObjectHandlerList list) {
        super();
        addAll(list);
    }

    /**
     * Add an element to the list
     * @param handler
     *			adds an element to the list
     * @return
     * 		<code>true</code> if the handler is not <code>null</code> and it was added successfully.
     * 		<code>false</code> otherwise.
     */
    public boolean add(final ObjectHandler handler) {
        if (handler != null) {
            // The backing list is created on the first add.
            if (handlers == null)
                handlers = new ArrayList();
            clearCachedHandler();

            return handlers.add(handler);
        } else
            return false;
    }

    /**
     * Add all handlers of the given list to this list.
     * @param handlerList
     *			handler to add
     * @return
     * 		<code>true</code> if at least one handler was added to the list.
     */
    public boolean addAll(final ObjectHandlerList handlerList) {
        boolean changed = false;
        if (handlerList != null) {
            final int size = handlerList.getSize();
            for (int i = 0; i < size; i++) {
                // add rejects null entries, so changed becomes true only for entries that were
                // actually appended.
                if (add(handlerList.get(i)))
                    changed = true;
            }
        }
        return changed;
    }

    /**
     * Remove the given handler from the list. If this handler was added more then once only the first found handler
     * will be removed!
     * @param handler
     * 			handler to remove from the list.
     * @return
     * 		<code>true</code> if a handler was successfully removed from the list.
     */
    public boolean remove(final ObjectHandler handler) {
        if (handlers != null && handler != null) {
            final int size = handlers.size();
            for (int i = 0; i < size; i++) {
                // Compares by identity, not equals, and removes only the first match.
                if (handlers.get(i) == handler) {
                    handlers.remove(i);
                    // An emptied list goes back to null so that getSize, handleObject and toString
                    // see the same state as a list that was never filled.
                    if (handlers.isEmpty())
                        handlers = null;

                    clearCachedHandler();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes all handlers from this list
     * @return
     * 		<code>true</code> if the list catually contained elements.
     */
    public boolean removeAll() {
        if (handlers != null) {
            handlers.clear();
            handlers = null;
            clearCachedHandler();
            return true;
        } else
            return false;
    }

    /**
     * Returns the current number of elements in this list.
     * @return
     * 		current list size
     */
    public int getSize() {
        if (handlers != null)
            return handlers.size();
        else
            return 0;
    }

    /**
     * Returns the handler at the given position
     * @param index
     * 		position of the handler to return
     * @return
     * 		handler at given position or <code>null</code> if the position is out of bounds.
     */
    public ObjectHandler get(final int index) {
        if (handlers != null && index >= 0 && index < handlers.size()) {
            final ObjectHandler result = (ObjectHandler) handlers.get(index);
            return result;
        } else
            return null;
    }

    /**
     * Transform the list into an object handler.
     * @return
     * 		generated object list.
     */
    public ObjectHandler toObjectHandler() {
        // Returns an immutable snapshot whose handler array is fixed when it is built. A cached
        // snapshot is reused while it is still reachable and has not been dropped by a change.
        ObjectHandler result = null;
        if (cachedHandler != null)
            result = (ObjectHandler) cachedHandler.get();
        if (result == null) {
            result = new ConstObjectHandlerList(handlers);
            cachedHandler = new WeakReference(result);
        }
        return result;
    }

    /**
     * @see com.dallator.util.ObjectHandler#handleObject(java.lang.Object)
     */
    public boolean handleObject(final Object event) {
        // Handlers run in list order, and the first one returning true stops the rest. A null
        // event or an empty list yields false.
        if (event != null && handlers != null) {
            final int size = handlers.size();
            for (int i = 0; i < size; i++) {
                if (((ObjectHandler) handlers.get(i)).handleObject(event))
                    return true;
            }
        }
        return false;
    }

    private final void clearCachedHandler() {
        if (cachedHandler != null) {
            // Snapshots already handed out keep working with the handlers they were built from.
            cachedHandler.clear();
            cachedHandler = null;
        }
    }

    /**
     * Returns whether this object is equal to the specified other object.
     * Uses identity equality.
     *
     * @param   obj   the object to compare with.
     * @return  <code>true</code> if the objects are the same;
     *          <code>false</code> otherwise.
     */
    public boolean equals(final Object obj) {
        // Identity equality: two lists holding the same handlers are not equal.
        return super.equals(obj);
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return  a hash code value for this object.
     */
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns a string representation of the object.
     *
     * @return  a string representation of the object.
     */
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[handlerList=");
        if (handlers != null)
            buffer.append(handlers);
        buffer.append("]");
        return buffer.toString();
    }

    private static final class ConstObjectHandlerList implements ObjectHandler {

        private final ObjectHandler[] handlers;

        public ConstObjectHandlerList(final List list) {
            super();
            if (list != null) {
                // toArray copies the list, so later changes to the owning list never reach this
                // snapshot.
                this.handlers = (ObjectHandler[]) list.toArray(new ObjectHandler[list.size()]);
            } else {
                this.handlers = null;
            }
        }

        /**
         * @see com.dallator.util.ObjectHandler#handleObject(java.lang.Object)
         */
        public boolean handleObject(final Object event) {
            if (event != null && handlers != null) {
                int size = handlers.length;
                for (int i = 0; i < size; i++) {
                    if (handlers[i].handleObject(event))
                        return true;
                }
            }
            return false;

        }

    }
}
