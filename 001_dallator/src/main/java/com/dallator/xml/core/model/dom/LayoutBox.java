/*
 * Listener of a document's sequence manager: told when a working sequence, a run of document
 * changes made as one operation, starts and when it ends.
 */
package com.dallator.xml.core.model.dom;

/**
 * Receives the start and end of working sequences on a document.
 */
public interface LayoutBox {

    /**
     * A working sequence has begun.
     */
    void sequenceStarted();

    /**
     * The working sequence has ended.
     */
    void sequenceEnded();
}
