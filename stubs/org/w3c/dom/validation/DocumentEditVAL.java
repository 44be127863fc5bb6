/*
 * Stands in for the W3C DOM Level 3 Validation interface DocumentEditVAL: a document that can
 * check every edit against its schema while continuous validity checking is on.
 * A served jar (Oracle's xmlparserv2) holds org.w3c.dom.validation, but it also registers its own
 * JAXP parser factories, which would replace the program's parser; hence this stand-in.
 */
package org.w3c.dom.validation;

public interface DocumentEditVAL extends NodeEditVAL {

    /**
     * @return true while every edit is checked before it is made
     */
    boolean getContinuousValidityChecking();
}
