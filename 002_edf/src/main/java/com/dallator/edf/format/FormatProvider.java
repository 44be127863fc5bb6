package com.dallator.edf.format;

/**
 * FormatProvider supplies the Format of an object for a given FormatDescriptor.
 */
public interface FormatProvider
{

  /**
   * Returns the Format of the object for this descriptor.
   */
  public Format getFormat(Object object, FormatDescriptor descriptor);
}
