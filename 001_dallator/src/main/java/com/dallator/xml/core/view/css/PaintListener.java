/*
 * Paints over the boxes of a view root: before a box paints itself (backward) and after it
 * (forward). A listener with ranges of the document marks the boxes it covers with a state, kept
 * by the boxes under the listener's key.
 */
package com.dallator.xml.core.view.css;

import java.awt.Graphics2D;

import org.w3c.dom.ranges.Range;

public interface PaintListener {

  ViewRoot getViewRoot();

  /**
   * The index of this listener in the view root's list; boxes keep their state for the listener
   * under it.
   */
  int getKey();

  boolean isActive();

  /**
   * Whether the view root keeps the boxes this listener covers in a box group.
   */
  boolean requiresBoxGroup();

  /**
   * The ranges of the listener that cover the box, given the ones computed last time.
   */
  Range[] computeRanges(Range[] previous, ComputedStyle box, short state);

  void updateBox(BoxView box);

  void updateFormatter(BoxFormatter formatter);

  void paintBackward(ComputedStyle box, Graphics2D g);

  void paintForward(ComputedStyle box, Graphics2D g);
}
