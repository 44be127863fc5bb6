/*
 * Told when the undo manager opens an edit transaction and when it is about to close it, so that
 * listeners can add their own undoable edits (such as the caret position) at both ends of the
 * transaction's compound edit.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventListener;

/**
 * Listener for the start and end of edit transactions.
 */
public interface DocumentEditListener extends EventListener {

    /**
     * A transaction has been opened; no document change is recorded in it yet.
     */
    void editStarted(LayoutBox event);

    /**
     * The transaction is about to be closed; its compound edit still accepts edits.
     */
    void editEnded(LayoutBox event);
}
