/*
 * Checked exception for view failures, so callers must catch or declare it. Each constructor only
 * passes its message and cause on to Exception.
 */
package com.dallator.xml.core.view;

/**
 * ViewException
 */
public class ViewException extends Exception {

  /**
   * Create a new exception.
   */
  public ViewException() {
    super();
  }

  /**
   * Create a new exception.
   * @param message Context information.
   */
  public ViewException(String message) {
    super(message);
  }

  /**
   * Create a new exception.
   * @param cause What went wrong.
   */
  public ViewException(Throwable cause) {
    super(cause);
  }

  /**
   * Create a new exception.
   * @param message Context information.
   * @param cause What went wrong.
   */
  public ViewException(String message, Throwable cause) {
    super(message, cause);
  }

}
