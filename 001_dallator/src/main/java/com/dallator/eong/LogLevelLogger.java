/*
 * Provides an anonymous logger that prints each record to standard output as "[LEVEL] message", at
 * INFO level by default. The root logger is its parent, but the parent's handlers are not used.
 */
package com.dallator.eong;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogLevelLogger extends Logger {

    public LogLevelLogger() {
        super(null, null);
        setParent(LogManager.getLogManager().getLogger(""));
        setUseParentHandlers(false);
        setLevel(Level.INFO);

        addHandler(new ConsoleHandler());
    }

    public void setLevelByName(String levelName) {
        try {
            // The name is trimmed and upper-cased first, so " fine " becomes FINE. An unknown name
            // keeps the previous level and logs a warning.
            setLevel(Level.parse(levelName.trim().toUpperCase()));
        } catch (Exception e) {
            warning("Could not set log level \"" + levelName + "\"");
        }
    }

    private class ConsoleHandler extends Handler {

        public void close() throws SecurityException {
        }

        public void flush() {
        }

        public void publish(LogRecord record) {
            System.out.println("[" + record.getLevel().getName() + "] " + record.getMessage());
        }
    }
}
