/*
 * Remembers the document state of the last save and tells, as the bound bean property
 * "documentModified", whether the current state of the undo manager differs from it. Undoing back
 * to the saved state makes the document unmodified again.
 */
package com.dallator.xml.core.model.dom.undo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Tracks whether a document changed since it was saved.
 */
public class DocumentStateMarker {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private final DocumentStateListener stateListener = new DocumentStateListener() {
        public void stateChanged(DocumentStateEvent event) {
            updateModified();
        }
    };

    private UndoableEditManager undoableEditManager = null;

    private DocumentState savedState = null;

    private boolean documentModified = false;

    public DocumentStateMarker() {
        super();
    }

    /**
     * Follows the states of the given manager from now on; null stops following.
     */
    public void setUndoableEditManager(UndoableEditManager manager) {
        if (this.undoableEditManager != manager) {
            if (this.undoableEditManager != null) {
                this.undoableEditManager.removeDocumentStateListener(this.stateListener);
            }
            this.undoableEditManager = manager;
            if (manager != null) {
                manager.addDocumentStateListener(this.stateListener);
            }
            updateModified();
        }
    }

    /**
     * Marks the current state as the saved one.
     */
    public void saveDocumentState() {
        this.savedState = currentState();
        updateModified();
    }

    /**
     * Starts afresh: the current state counts as unmodified, as after loading a document.
     */
    public void clearDocumentState() {
        this.savedState = currentState();
        updateModified();
    }

    public boolean isDocumentModified() {
        return this.documentModified;
    }

    private DocumentState currentState() {
        return (this.undoableEditManager != null)
            ? this.undoableEditManager.getCurrentDocumentState() : null;
    }

    void updateModified() {
        final boolean modified = currentState() != this.savedState;
        if (modified != this.documentModified) {
            this.documentModified = modified;
            this.changeSupport.firePropertyChange("documentModified", !modified, modified);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
