/*
 * Carries only the ChangeTracker that triggered a search callback, so listeners can query or act
 * on it.
 */
package com.dallator.edf.changes;

/**
 * Event fired while a change tracker search operation is performed.
 */
class ChangeEvent2 {
    private ChangeTracker tracker = null;

    public ChangeEvent2(ChangeTracker tracker) {
        this.tracker = tracker;
    }

    public ChangeTracker getTracker() {
        return this.tracker;
    }
}
