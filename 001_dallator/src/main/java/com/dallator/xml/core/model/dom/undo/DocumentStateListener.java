/*
 * Told whenever the current document state of an undo manager changes: by a recorded edit, an
 * undo or a redo.
 */
package com.dallator.xml.core.model.dom.undo;

import java.util.EventListener;

/**
 * Listener for changes of the current document state.
 */
public interface DocumentStateListener extends EventListener {

    void stateChanged(DocumentStateEvent event);
}
