/*
 * One point in the edit history of a document. The undo manager hands out a new state after each
 * recorded change, and moves back to an earlier state on undo and forward again on redo, so two
 * reads of the current state are the same object exactly when the document did not change in
 * between (or was brought back to the same point).
 */
package com.dallator.xml.core.model.dom.undo;

/**
 * A state of the document in its edit history.
 */
public final class DocumentState {

    private final UndoableEditManager manager;

    private final long serial;

    DocumentState(UndoableEditManager manager, long serial) {
        this.manager = manager;
        this.serial = serial;
    }

    /**
     * Undoes the changes recorded in the open transaction after this state, so the document is
     * back at this state; the transaction stays open. Nothing happens when this state is not the
     * start or an intermediate state of the open transaction.
     */
    public void undoAllFollowing() {
        this.manager.undoAllFollowing(this);
    }

    public String toString() {
        return "DocumentState#" + this.serial;
    }
}
