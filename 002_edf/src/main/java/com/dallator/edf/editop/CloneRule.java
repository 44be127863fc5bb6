package com.dallator.edf.editop;

import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;

/**
 * Holds a format descriptor and a format iterator.
 */
public class CloneRule {

  /*
   * ===========================================================================
   * Table of Contents
   * 
   * 1 Attributes 
   * 2 Properties 
   * ===========================================================================
   */

  // ===========================================================================
  // 1 Attributes
  // ===========================================================================

  
  private FormatDescriptor formatDescriptor;

  /**
   * Stays null until set; callers must handle a rule without an iterator.
   */
  private FormatIterator formatIterator = null;


  // ===========================================================================
  // 2 Properties
  // ===========================================================================


  /**
   * Sets the format descriptor.
   * 
   * @param newFormatDescriptor
   * the format descriptor to set
   */
  public void setFormatDescriptor(FormatDescriptor newFormatDescriptor) {
    // Stored as given; no copy is made and null is accepted.
    formatDescriptor = newFormatDescriptor;
  }


  /**
   * Returns the format descriptor.
   * 
   * @return the format descriptor
   */
  public FormatDescriptor getFormatDescriptor( ) {
    return formatDescriptor;
  }


  /**
   * Sets the format iterator.
   * 
   * @param newFormatIterator
   * the format iterator to set
   */
  public void setFormatIterator(FormatIterator newFormatIterator) {
    // Stored as given; null clears the iterator.
    formatIterator = newFormatIterator;
  }


  /**
   * Returns the format iterator.
   * 
   * @return the format iterator
   */
  public FormatIterator getFormatIterator( ) {
    return formatIterator;
  }

}
