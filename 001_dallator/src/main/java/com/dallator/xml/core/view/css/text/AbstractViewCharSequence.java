/*
 * The view character sequences that are a part of the text of their view root: a start index
 * and a length in the root's sequence, to which characters, boundary points and ranges are
 * handed on.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Boundary;

import org.w3c.dom.ranges.Range;

public abstract class AbstractViewCharSequence implements ViewCharSequence {

  private ViewCharSequenceTools tools;

  /**
   * The sequence of the whole view this one is a part of.
   */
  protected abstract DefaultViewCharSequence getRootSequence();

  /**
   * The index of the first character of this sequence in the root sequence.
   */
  protected abstract int getStart();

  public ViewCharSequenceTools getTools() {
    if (tools == null) {
      tools = new ViewCharSequenceTools(this);
    }
    return tools;
  }

  public char charAt(final int index) {
    return getRootSequence().charAt(getStart() + index);
  }

  public CharSequence subSequence(final int start, final int end) {
    return substring(start, end);
  }

  public String substring(final int beginIndex, final int endIndex) {
    if (beginIndex < 0 || endIndex > length() || beginIndex > endIndex) {
      throw new IndexOutOfBoundsException(beginIndex + ".." + endIndex + " of " + length());
    }
    return getRootSequence().substring(getStart() + beginIndex, getStart() + endIndex);
  }

  public BoundaryPoint getBoundaryPointBefore(final int index) {
    return getRootSequence().getBoundaryPointBefore(getStart() + index);
  }

  public BoundaryPoint getBoundaryPointAfter(final int index) {
    return getRootSequence().getBoundaryPointAfter(getStart() + index);
  }

  public BoundaryContainer getBoundaryContainer(final int beginIndex, final int endIndex) {
    return getRootSequence().getBoundaryContainer(getStart() + beginIndex, getStart() + endIndex);
  }

  public final int getIndex(final BoundaryPoint position) {
    return getFirstIndexForBoundaryPoint(position);
  }

  public int getFirstIndexForBoundaryPoint(final BoundaryPoint boundaryPoint) {
    return local(getRootSequence().getFirstIndexForBoundaryPoint(boundaryPoint));
  }

  public int indexOf(final Boundary boundary) {
    return local(getRootSequence().indexOf(boundary));
  }

  private int local(final int rootIndex) {
    if (rootIndex < 0) {
      return rootIndex;
    }
    final int index = rootIndex - getStart();
    return index >= 0 && index <= length() ? index : -1;
  }

  public Range createRange(final int start, final int end) {
    return getRootSequence().createRange(getStart() + start, getStart() + end);
  }

  public ViewCharSequence viewSubSequence(final BoundaryContainer container) {
    return getRootSequence().viewSubSequence(container);
  }

  public String toString() {
    return substring(0, length());
  }
}
