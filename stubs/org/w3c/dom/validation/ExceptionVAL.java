/*
 * Stands in for the W3C DOM Level 3 Validation exception ExceptionVAL, which no library on the
 * class path provides: raised when a document cannot be validated.
 */
package org.w3c.dom.validation;

public class ExceptionVAL extends RuntimeException {

    private static final long serialVersionUID = 2496306484539547367L;

    public ExceptionVAL(String message) {
        super(message);
    }
}
