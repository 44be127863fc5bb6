/*
 * Told when the undo manager opens an undo group (a transaction) and when it is about to close it,
 * so that listeners can add their own undoable edits, such as the caret position, at both ends of
 * the group.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventListener;

/**
 * Listener for the start and end of undo groups.
 */
public interface UndoableEditGroupListener extends EventListener {

    /**
     * A group has been opened; no document change is recorded in it yet.
     */
    void groupCreated(UndoableEditGroupEvent event);

    /**
     * The group is about to be closed; it still accepts edits.
     */
    void groupClosed(UndoableEditGroupEvent event);
}
