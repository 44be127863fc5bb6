package com.dallator.util;

/**
 * Handles objects one at a time, for example as a filter or a visitor.
 */
public interface ObjectHandler {

  /**
   * Handles the object; returns true to stop the processing (a filter: to reject the object).
   */
  boolean handleObject(Object object);
}
