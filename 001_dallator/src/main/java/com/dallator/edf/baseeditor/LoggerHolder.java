/*
 * Creates one EditorLogger per holder and always returns that same instance.
 */
package com.dallator.edf.baseeditor;

public class LoggerHolder {
    private EditorLogger logger;

    public LoggerHolder() {
        logger = new EditorLogger();
    }

    public EditorLogger getLogger() {
        return logger;
    }
}
