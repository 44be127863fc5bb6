/*
 * Describes a follow-up formatting step: when a root block receives a format, the optional
 * selector and condition decide whether the rule applies, and its formats are then written onto
 * the same element in order.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatCondition;
import com.dallator.edf.format.FormatSelector;

import java.util.ArrayList;

public class RootBlockFormattingRule {
  /**
   * Null lets any element type match.
   */
  private FormatSelector elementType = null;
  /**
   * Null means no condition is checked.
   */
  private FormatCondition formatMatcher = null;
  private ArrayList formats = new ArrayList();

  public void setElementType(FormatSelector elementType) {
    this.elementType = elementType;
  }

  public FormatSelector getElementType() {
    return elementType;
  }

  public void setFormatMatcher(FormatCondition formatMatcher) {
    this.formatMatcher = formatMatcher;
  }

  public FormatCondition getFormatMatcher() {
    return formatMatcher;
  }

  public void addFormat(Format format) {
    if (format != null) {
      formats.add(format);
    }
  }

  /**
   * Has the same effect as addFormat: both append at the end and ignore null.
   */
  public void appendFormat(Format format) {
    if (format != null) {
      formats.add(format);
    }
  }

  public int getFormatCount() {
    return formats.size();
  }

  public Format getFormat(int index) {
    // The index must be below getFormatCount.
    return (Format) formats.get(index);
  }


}
