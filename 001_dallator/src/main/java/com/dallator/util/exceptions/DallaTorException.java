package com.dallator.util.exceptions;

import com.dallator.util.error.TerminatingException;

/**
 * The general checked exception of the product's own code (conversions, image loading, ...);
 * as a TerminatingException it can end a view build.
 */
public class DallaTorException extends TerminatingException {

  public DallaTorException(String message) {
    super(message);
  }

  public DallaTorException(String message, Throwable cause) {
    super(message, cause);
  }
}
