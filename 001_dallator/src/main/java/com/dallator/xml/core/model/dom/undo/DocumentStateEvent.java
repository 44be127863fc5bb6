/*
 * Carries the document state before and after a change of the current state of an undo manager.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventObject;

/**
 * Event about a change of the current document state.
 */
public class DocumentStateEvent extends EventObject {

    private static final long serialVersionUID = -2694419874219183146L;

    private final DocumentState oldState;

    private final DocumentState newState;

    public DocumentStateEvent(UndoableEditManager source, DocumentState oldState, DocumentState newState) {
        super(source);
        this.oldState = oldState;
        this.newState = newState;
    }

    public DocumentState getOldState() {
        return this.oldState;
    }

    public DocumentState getNewState() {
        return this.newState;
    }
}
