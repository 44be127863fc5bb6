/*
 * Reports the problems the CSS parser finds in a style sheet to a Log: warnings as warnings,
 * errors and fatal errors as severe entries, each with the place in the sheet. Parsing goes on
 * after every report.
 */
package com.dallator.xml.core.model.style;

import com.dallator.util.Log;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

/**
 * CSS parser error handler writing to a log.
 */
final class LogErrorHandler implements ErrorHandler {

    private final Log log;

    LogErrorHandler(Log log) {
        this.log = log;
    }

    private static String describe(CSSParseException exception) {
        final StringBuffer text = new StringBuffer();
        if (exception.getURI() != null) {
            text.append(exception.getURI()).append(' ');
        }
        text.append('[').append(exception.getLineNumber()).append(':')
            .append(exception.getColumnNumber()).append("] ").append(exception.getMessage());
        return text.toString();
    }

    public void warning(CSSParseException exception) throws CSSException {
        this.log.warning(describe(exception));
    }

    public void error(CSSParseException exception) throws CSSException {
        this.log.severe(describe(exception));
    }

    public void fatalError(CSSParseException exception) throws CSSException {
        this.log.severe(describe(exception));
    }
}
