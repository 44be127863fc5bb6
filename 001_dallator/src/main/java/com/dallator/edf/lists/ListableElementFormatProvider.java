/*
 * Adapts ListToolkit to FormatFilter: each element, which must be a DOM Range, goes with the
 * selector to getListFormatForElement.
 */
package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatFilter;
import com.dallator.edf.format.FormatSelector;

import org.w3c.dom.ranges.Range;

public class ListableElementFormatProvider
    implements FormatFilter
{
  private ListToolkit toolkit;
  
  public ListableElementFormatProvider(ListToolkit toolkit)
  {
    super();
    this.toolkit = toolkit;
  }
  
  public Format getFormat(Object elem, FormatSelector selector)
  {
    return toolkit.getListFormatForElement((Range) elem, selector);
  }  
}
