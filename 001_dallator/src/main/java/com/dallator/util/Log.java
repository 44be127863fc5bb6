package com.dallator.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of a component: passes messages on to a java.util.logging Logger, which can be
 * replaced so that several components share one logger.
 */
public class Log {

  private Logger logger;

  /**
   * Creates a log writing to the "com.dallator" logger.
   */
  public Log() {
    this(Logger.getLogger("com.dallator"));
  }

  public Log(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * Sets the logger; null restores the "com.dallator" logger.
   */
  public void setLogger(Logger logger) {
    this.logger = logger != null ? logger : Logger.getLogger("com.dallator");
  }

  public void severe(String message) {
    logger.severe(message);
  }

  public void warning(String message) {
    logger.warning(message);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void config(String message) {
    logger.config(message);
  }

  public void fine(String message) {
    logger.fine(message);
  }

  public void finer(String message) {
    logger.finer(message);
  }

  public void finest(String message) {
    logger.finest(message);
  }

  /**
   * Logs a throwable with its stack trace at level SEVERE.
   */
  public void throwable(Throwable throwable) {
    if (throwable != null) {
      logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
    }
  }

  /**
   * Logs a resource that could not be used, at level WARNING; %%url%% in the message is
   * replaced by the URL. The cause may be null.
   */
  public void resourceWarning(String message, String url, Throwable cause) {
    String text = message != null ? message.replace("%%url%%", String.valueOf(url)) : String.valueOf(url);
    if (cause != null) {
      logger.log(Level.WARNING, text + ": " + cause, cause);
    }
    else {
      logger.warning(text);
    }
  }
}
