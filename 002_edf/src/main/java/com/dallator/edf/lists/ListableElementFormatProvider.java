package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatProvider;

import org.w3c.dom.ranges.Range;

/**
 * An implementation of the format provider that provides format information
 * for a list element.
 * 
 */
public class ListableElementFormatProvider implements FormatProvider {

  private ListToolkit listToolkit;

  /**
   * Creates and initializes a new instance of this format provider.
   */
  public ListableElementFormatProvider(ListToolkit listToolkit) {
    this.listToolkit = listToolkit;
  }

  /**
   * Returns the list format for a given range. The argument <tt>obj</tt> is
   * taken to be the range whose list format is to be detected.
   * 
   * @return The list format for the given range.
   * @see com.dallator.edf.format.FormatProvider
   */
  @Override
  public Format getFormat(Object obj, FormatDescriptor format) {
    // obj must be a DOM Range; any other type fails with a ClassCastException. The format
    // descriptor is passed through unchanged.
    return listToolkit.getListFormatForElement((Range)obj, format);
  }

}
