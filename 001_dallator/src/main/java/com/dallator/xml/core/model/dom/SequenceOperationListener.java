/*
 * Sequence listener whose end callback is named sequenceFinished; the sequence manager's
 * sequenceEnded call is handed on to it.
 */
package com.dallator.xml.core.model.dom;

/**
 * Receives the start and end of sequence operations on a document.
 */
public interface SequenceOperationListener extends LayoutBox {

    void sequenceFinished();

    default void sequenceEnded() {
        sequenceFinished();
    }
}
