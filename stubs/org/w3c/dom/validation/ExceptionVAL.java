/*
 * Stands in for the W3C DOM Level 3 Validation exception ExceptionVAL: raised when a document
 * cannot be validated.
 * A served jar (Oracle's xmlparserv2) holds org.w3c.dom.validation, but it also registers its own
 * JAXP parser factories, which would replace the program's parser; hence this stand-in.
 */
package org.w3c.dom.validation;

public class ExceptionVAL extends RuntimeException {

    private static final long serialVersionUID = 2496306484539547367L;

    public ExceptionVAL(String message) {
        super(message);
    }
}
