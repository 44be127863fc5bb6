package com.dallator.edf.format;

/**
 * Selects one formatting property of elements; FormatDescriptor is the selector every format
 * has (Format.getSelector). The root block toolkit looks up formats through it.
 */
public interface FormatSelector {

  /**
   * Returns a matcher that finds the formats of this selector on nodes.
   */
  public FormatMatcher getMatcher();

  /**
   * Returns the descriptor of the formats this selector selects.
   */
  public FormatDescriptor getFormatDescriptor();
}
