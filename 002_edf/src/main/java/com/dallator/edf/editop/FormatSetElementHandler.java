package com.dallator.edf.editop;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatSet;

import org.w3c.dom.ranges.Range;

/**
 * Accepts the elements whose format, as the format provider reads it for the descriptor of the
 * format set, lies in the format set (for example: the element is bold).
 */
public class FormatSetElementHandler implements ElementHandler {

  private final FormatProvider formatProvider;
  private final FormatSet formatSet;

  public FormatSetElementHandler(FormatProvider formatProvider, FormatSet formatSet) {
    this.formatProvider = formatProvider;
    this.formatSet = formatSet;
  }

  public FormatProvider getFormatProvider() {
    return formatProvider;
  }

  public FormatSet getFormatSet() {
    return formatSet;
  }

  /**
   * Returns true if the element's format is in the set.
   */
  public boolean handleElement(Range element) {
    if (formatProvider == null || formatSet == null || element == null) {
      return false;
    }
    Format format = formatProvider.getFormat(element, formatSet.getFormatDescriptor());
    return format != null && formatSet.contains(format);
  }
}
