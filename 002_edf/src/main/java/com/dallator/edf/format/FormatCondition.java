package com.dallator.edf.format;

/**
 * A condition on a format change: it decides from the current format of an element and the
 * format requested for it whether a rule applies.
 */
public interface FormatCondition {

  /**
   * Returns true if the change from the current to the requested format meets the condition.
   */
  public boolean matches(Format currentFormat, Format requestedFormat);
}
