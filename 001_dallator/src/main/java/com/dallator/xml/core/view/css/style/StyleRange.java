/*
 * Ranges of the document that the view paints with a style of their own, such as the selection
 * or tracked changes. A style range is registered with one view root at a time, under its index
 * in the root's list; the text of a box that the ranges cover gets the range's background and
 * its annotator.
 */
package com.dallator.xml.core.view.css.style;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.Annotator;

import java.awt.Color;

import org.w3c.dom.ranges.Range;

public abstract class StyleRange {

  private ViewRoot viewRoot;
  private int index = -1;

  public final ViewRoot getViewRoot() {
    return viewRoot;
  }

  public final int getIndex() {
    return index;
  }

  public final void setViewRoot(final ViewRoot viewRoot, final int index) {
    this.viewRoot = viewRoot;
    this.index = index;
  }

  /**
   * The ranges painted with this style, or null.
   */
  public abstract Range[] getRanges();

  /**
   * The background behind the covered text of the box, or null to paint none.
   */
  public abstract Color getBackground(BoxView box);

  /**
   * The annotator for the covered text of the box, or null.
   */
  public abstract Annotator getTextAnnotator(BoxView box);

  /**
   * Paints the covered parts again.
   */
  public void repaint() {
    if (viewRoot != null) {
      viewRoot.repaint();
    }
  }
}
