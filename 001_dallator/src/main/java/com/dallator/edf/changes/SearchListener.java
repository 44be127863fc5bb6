/*
 * Lets callers veto a wrapped-around change found by navigation and learn when no change exists.
 */
package com.dallator.edf.changes;

/**
 * Consulted by the change tracker when it moves to the next or previous change.
 */
interface SearchListener {

    public void onNoChangeFound(ChangeEvent2 event);

    public boolean acceptNextChange(ChangeEvent2 event);

    public boolean acceptPreviousChange(ChangeEvent2 event);

}
