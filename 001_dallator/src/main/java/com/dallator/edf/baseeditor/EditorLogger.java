package com.dallator.edf.baseeditor;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EditorLogger extends Logger {

	/**
	 * Handler that prints log records to standard output.
	 */
	private class ConsoleHandler extends Handler {

		@Override
		public void close() throws SecurityException {
		}

		@Override
		public void flush() {
		}

		@Override
		public void publish(LogRecord record) {
			System.out.println("[" + record.getLevel().getName() + "] " + record.getMessage());
		}
	}

	public EditorLogger() {
		// An anonymous logger without a resource bundle, so it is not registered by name with the
		// LogManager.
		super(null, null);
		try {
			setParent(LogManager.getLogManager().getLogger(""));
		} catch (NullPointerException e) {
	      // no root logger available, keep the default parent
		}
		// Records are not passed on to the root handlers, so they are not printed twice.
		setUseParentHandlers(false); // avoid duplicate logging
		setLevel(Level.INFO);
		addHandler(new ConsoleHandler()); // add default handler
	}

	public void setLogLevel(String level) {
		try {
			// Accepts names in any case with surrounding spaces, such as " fine " becoming FINE. A
			// null or unknown level is caught and leads only to a warning.
			setLevel(Level.parse(level.trim().toUpperCase()));
		} catch (Exception e) {
			warning("Could not set log level \"" + level + "\"");
		}
	}
}
