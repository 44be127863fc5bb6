/*
 * The event of a DocumentEditListener: it names the undo manager and the transaction that was
 * opened or is being closed.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventObject;

/**
 * Event about an edit transaction of an UndoableEditManager.
 */
public class LayoutBox extends EventObject {

    private static final long serialVersionUID = 4160736253346219873L;

    private final UndoableEditManager.Transaction transaction;

    public LayoutBox(UndoableEditManager source, UndoableEditManager.Transaction transaction) {
        super(source);
        this.transaction = transaction;
    }

    /**
     * @return the transaction that was opened or is being closed
     */
    public UndoableEditManager.Transaction getTransaction() {
        return this.transaction;
    }
}
