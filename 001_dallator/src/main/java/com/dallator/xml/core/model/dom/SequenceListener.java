/*
 * Sequence listener whose callbacks are named sequenceStart and sequenceEnd; the sequence
 * manager's sequenceStarted and sequenceEnded calls are handed on to them.
 */
package com.dallator.xml.core.model.dom;

/**
 * Receives the start and end of working sequences on a document.
 */
public interface SequenceListener extends LayoutBox {

    void sequenceStart();

    void sequenceEnd();

    default void sequenceStarted() {
        sequenceStart();
    }

    default void sequenceEnded() {
        sequenceEnd();
    }
}
