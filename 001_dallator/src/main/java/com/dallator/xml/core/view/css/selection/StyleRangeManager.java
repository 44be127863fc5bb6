/*
 * The style ranges of a view root in painting order: ranges added first are painted first, so
 * later ones paint over them. It also paints the overlays of covered replaced elements and empty
 * blocks, and annotates styled text with the annotators of the ranges covering a box.
 */
package com.dallator.xml.core.view.css.selection;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.Annotator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.AttributedString;
import java.util.List;

public class StyleRangeManager {

  private final ViewRoot viewRoot;

  public StyleRangeManager(final ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }

  public void addLastStyleRange(final StyleRange range) {
    viewRoot.addStyleRange(range);
  }

  /**
   * Adds the range so that it is painted before all others.
   */
  public void addFirstStyleRange(final StyleRange range) {
    viewRoot.addStyleRange(range);
    final List ranges = viewRoot.getStyleRanges();
    for (int i = ranges.size() - 1; i > 0; i--) {
      viewRoot.removeStyleRange((com.dallator.xml.core.view.css.style.StyleRange) ranges.get(0));
      viewRoot.addStyleRange((com.dallator.xml.core.view.css.style.StyleRange) ranges.get(0));
    }
  }

  public void removeStyleRange(final StyleRange range) {
    if (range != null && range.getViewRoot() == viewRoot) {
      viewRoot.removeStyleRange(range);
    }
  }

  /**
   * Applies the annotators of the style ranges that cover the box to its whole text.
   */
  public void annotate(final AttributedString text, final BoxView box) {
    final List ranges = viewRoot.getStyleRanges();
    for (int i = 0; i < ranges.size(); i++) {
      final Object range = ranges.get(i);
      if (range instanceof StyleRange && ((StyleRange) range).getRangeRelation(box) != 0) {
        final Annotator annotator = ((StyleRange) range).getAnnotator(box);
        if (annotator != null) {
          annotator.annotate(text);
        }
      }
    }
  }

  public void paintEmptyBlock(final BoxView box, final Graphics2D g) {
    paintOverlay(box, g);
  }

  public void paintReplacedElement(final BoxView box, final Graphics2D g) {
    paintOverlay(box, g);
  }

  /**
   * Paints the overlay colors of the style ranges over the box, half transparent.
   */
  private void paintOverlay(final BoxView box, final Graphics2D g) {
    final List ranges = viewRoot.getStyleRanges();
    for (int i = 0; i < ranges.size(); i++) {
      final Object range = ranges.get(i);
      if (range instanceof StyleRange) {
        final Color color = ((StyleRange) range).getOverlay(box);
        if (color != null) {
          final Rectangle r = box.getBorderRectangle();
          g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 0x7f));
          g.fillRect(r.x, r.y, r.width, r.height);
        }
      }
    }
  }
}
