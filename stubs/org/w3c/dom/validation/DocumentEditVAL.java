/*
 * Stands in for the W3C DOM Level 3 Validation interface DocumentEditVAL, which no library on the
 * class path provides: a document that can check every edit against its schema while continuous
 * validity checking is on.
 */
package org.w3c.dom.validation;

public interface DocumentEditVAL extends NodeEditVAL {

    /**
     * @return true while every edit is checked before it is made
     */
    boolean getContinuousValidityChecking();
}
