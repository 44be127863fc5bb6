/*
 * The text of a view as a character sequence: the characters of the text boxes in document
 * order, a line feed between blocks and for line breaks, and U+FFFC for each replaced element.
 * Indexes of the sequence map to DOM boundary points and to the boundaries of the view.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Boundary;

import org.w3c.dom.ranges.Range;

public interface ViewCharSequence extends CharSequence {

  String substring(int beginIndex, int endIndex);

  /**
   * The DOM position before the character at index.
   */
  BoundaryPoint getBoundaryPointBefore(int index);

  /**
   * The DOM position after the character at index.
   */
  BoundaryPoint getBoundaryPointAfter(int index);

  /**
   * The DOM positions around the characters from beginIndex to endIndex.
   */
  BoundaryContainer getBoundaryContainer(int beginIndex, int endIndex);

  /**
   * The index of the caret position at the DOM position, or -1.
   */
  int getFirstIndexForBoundaryPoint(BoundaryPoint boundaryPoint);

  /**
   * The index of the caret position at the DOM position, or -1 (same as
   * getFirstIndexForBoundaryPoint).
   */
  int getIndex(BoundaryPoint position);

  /**
   * The index of the caret position at the boundary, or -1.
   */
  int indexOf(Boundary boundary);

  Range createRange(int start, int end);

  /**
   * The part of this sequence between the DOM positions of the container.
   */
  ViewCharSequence viewSubSequence(BoundaryContainer container);
}
