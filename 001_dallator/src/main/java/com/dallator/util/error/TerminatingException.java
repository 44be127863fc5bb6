package com.dallator.util.error;

/**
 * An exception that ends an operation (such as building a view) before it could complete.
 */
public class TerminatingException extends Exception {

  public TerminatingException(String message) {
    super(message);
  }

  public TerminatingException(String message, Throwable cause) {
    super(message, cause);
  }
}
