/*
 * A document whose changes can be grouped into working sequences through its sequence manager.
 */
package com.dallator.xml.core.model.dom;

/**
 * Document with a sequence manager.
 */
public interface SequencedDocument {

    /**
     * @return the sequence manager of this document
     */
    SequenceManager getSequenceManager();
}
