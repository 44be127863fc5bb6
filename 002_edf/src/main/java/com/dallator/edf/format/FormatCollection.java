package com.dallator.edf.format;

import com.dallator.edf.editop.ElementList;

import java.util.List;

/**
 * A set of formats kept up to date with the common formats of the elements of an element list,
 * read through a FormatFilter. It is a FormatList that looks formats up by selector.
 */
public class FormatCollection {

  private final FormatList formatList = new FormatList();

  private FormatFilter formatFilter;

  public void setElementList(ElementList elementList) {
    formatList.setElementList(elementList);
  }

  public ElementList getElementList() {
    return formatList.getElementList();
  }

  public void setFormatFilter(FormatFilter formatFilter) {
    this.formatFilter = formatFilter;
    formatList.setFormatProvider(formatFilter);
  }

  public FormatFilter getFormatFilter() {
    return formatFilter;
  }

  public void addFormat(Format format) {
    formatList.addFormat(format);
  }

  public void removeFormat(Format format) {
    formatList.removeFormat(format);
  }

  public int getFormatCount() {
    return formatList.getFormatCount();
  }

  public Format getFormat(int index) {
    return formatList.getFormat(index);
  }

  /**
   * Returns the common format of the elements for the selector, the undefined format if they
   * differ, or null for no elements.
   */
  public Format getFormatFor(ElementList elements, FormatSelector selector) {
    if (selector != null) {
      return FormatList.getFormat(elements, selector.getFormatDescriptor(), formatFilter);
    }
    return null;
  }

  /**
   * Returns the common format of the elements for the selector, the undefined format if they
   * differ, or null for no elements or no filter.
   */
  public Format getFormatFor(List elements, FormatSelector selector) {
    if (selector != null && formatFilter != null) {
      return formatList.getFormat(elements, selector.getFormatDescriptor());
    }
    return null;
  }
}
