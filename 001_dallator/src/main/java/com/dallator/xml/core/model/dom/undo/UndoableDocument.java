/*
 * A document that records its edits for undo and redo in an UndoableEditManager.
 */
package com.dallator.xml.core.model.dom.undo;

/**
 * Document with undo support.
 */
public interface UndoableDocument {

    /**
     * @return the manager that records the edits of this document
     */
    UndoableEditManager getUndoableEditManager();
}
