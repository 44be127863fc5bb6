/*
 * Presents a window of the component's view character sequence, from start up to end, as a
 * CharSequence. The text is read through component.getViewRoot() on each call instead of being
 * copied. Indices passed in are positions in the whole view sequence, not offsets from start. Each
 * index-based accessor checks them against the layer before delegating. The Range overloads map
 * DOM range ends to such positions through getFirstIndexForBoundaryPoint and then call the
 * index-based methods.
 */
package com.dallator.edf;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.ranges.Range;

public final class TextLayer
  implements CharSequence
{
  private final JXMLComponent component;
  private final int start;
  private final int end;
  
	TextLayer(JXMLComponent component, int start, int end)
  {
  	this.component = component;
    this.start = start;
    this.end = end;
  }
  
 	public int length()
  {
  	// Clamps end to the current text length, so the layer shrinks when the text does. Example:
  	// start 5, end 20 and 12 chars gives 12 - 5 = 7; start 15 gives 0.
  	int length = component.getViewRoot().getViewCharSequence().length();
  	if (end < length)
      return end - start;
    if (start < length)
      return length - start;
    return 0;
  }

  public char charAt(int index)
  {
  	checkIndex(index);
  	// The index goes to the view sequence unchanged, after checkIndex has required start <= index
  	// < start + length().
  	return component.getViewRoot().getViewCharSequence().charAt(index);
  }

  public CharSequence subSequence(int beginIndex, int endIndex)
  {
  	return subTextLayer(beginIndex, endIndex);
  }
  
  public TextLayer subTextLayer(int beginIndex, int endIndex)
  {
  	checkRange(beginIndex, endIndex);
    // The new layer shares the component, and its bounds are also absolute positions.
    return new TextLayer(component, beginIndex, endIndex);
  }
  
  public String substring(int beginIndex, int endIndex)
  {
  	checkRange(beginIndex, endIndex);
    return component.getViewRoot().getViewCharSequence().substring(beginIndex, endIndex);
  }
  
  public String toString()
  {
    return component.getViewRoot().getViewCharSequence().substring(start, start + length());
  }
  
  public BoundaryPoint getBoundaryPointBefore(int index)
  {
  	checkIndex(index);
  	return component.getViewRoot().getViewCharSequence().getBoundaryPointBefore(index);
  }

  public BoundaryPoint getBoundaryPointAfter(int index)
  {
  	checkIndex(index);
  	return component.getViewRoot().getViewCharSequence().getBoundaryPointAfter(index);
  }

  public BoundaryContainer getBoundaryContainer(int beginIndex, int endIndex)
  {
  	checkRange(beginIndex, endIndex);
  	return component.getViewRoot().getViewCharSequence().getBoundaryContainer(beginIndex, endIndex);
  }

  public int getFirstIndexForBoundaryPoint(BoundaryPoint boundaryPoint)
  {
    return component.getViewRoot().getViewCharSequence().getFirstIndexForBoundaryPoint(boundaryPoint);
  }
  
  public CharSequence subSequence(Range range)
  {
    return subTextLayer(range);
  }
  
  public TextLayer subTextLayer(Range range)
  {
    // A null range yields null; otherwise both ends become view positions and pass through
    // checkRange like explicit indices.
    if (range != null)
      return subTextLayer(
        getFirstIndexForBoundaryPoint(new BoundaryPoint(range.getStartContainer(), range.getStartOffset())),
        getFirstIndexForBoundaryPoint(new BoundaryPoint(range.getEndContainer(), range.getEndOffset())));
    return null;
  }
  
  public String substring(Range range)
  {
    if (range != null)
      return substring(
      getFirstIndexForBoundaryPoint(new BoundaryPoint(range.getStartContainer(), range.getStartOffset())),
        getFirstIndexForBoundaryPoint(new BoundaryPoint(range.getEndContainer(), range.getEndOffset())));
    return null;
  }
  
  private void checkIndex(int index)
  {
  	if ((index < start) || (index >= start + length()))
    	throw new IndexOutOfBoundsException("index out of bounds");
  }
  
  private void checkRange(int beginIndex, int endIndex)
  {
  	// An empty range (begin equal to end) passes, and end may equal start + length() because it is
  	// exclusive.
  	if (endIndex < beginIndex)
    	throw new IndexOutOfBoundsException("end is lower than start");
    if (beginIndex < start)
    	throw new IndexOutOfBoundsException("start out of bounds");
    if (endIndex > start + length())
    	throw new IndexOutOfBoundsException("end out of bounds");
  }
  
}
