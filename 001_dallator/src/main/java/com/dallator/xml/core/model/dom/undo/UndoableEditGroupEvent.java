/*
 * The event of an UndoableEditGroupListener: it names the undo manager, whose current group is the
 * one opened or being closed.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventObject;

/**
 * Event about an undo group of an UndoableEditManager.
 */
public class UndoableEditGroupEvent extends EventObject {

    private static final long serialVersionUID = -6606214327716429508L;

    public UndoableEditGroupEvent(UndoableEditManager source) {
        super(source);
    }

    /**
     * @return the manager that sent the event
     */
    public UndoableEditManager getManager() {
        return (UndoableEditManager) getSource();
    }
}
