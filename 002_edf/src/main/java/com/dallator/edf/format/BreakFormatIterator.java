package com.dallator.edf.format;

/**
 * FormatIterator implementation to break formats: a valid format
 * is answered with its empty format, any other with <code>null</code>.
 */
public class BreakFormatIterator implements FormatIterator {

  /**
   * The format must not be null.
   */
  @Override
  public Format next(Format format) {
    if (format.isValid()) {
      return format.getEmptyFormat();
    } else {
      return null;
    }
  }
}
