/*
 * Turns each text item's span into a filled rectangle and adds it, with the item's color and
 * shadow descriptor, to the decorator's shared paintables list. The left and right edges can be
 * stretched to the Text's xStart and xEnd when the subclass's extend flags allow it. The top and
 * bottom come from the Text's yStart and yEnd, or from the item's line metrics where those are
 * NaN. Both nested subclasses read the background extend flags: one paints the item's background
 * color, the other a half-transparent copy of it.
 */
package com.dallator.xml.core.view.css.text;

import java.awt.Color;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * The {@link RectangleDecorator} is an abstract base class of {@link TextDecorator} decorators and
 * provides a base implementation of a rectangle.
 *
 */
abstract class RectangleDecorator extends ColorDecorator {

  /**
   * Creates a new RectangleDecorator for the passed decorator.
   *
   * @param decorator
   *          the text decorator
   */
  public RectangleDecorator(TextDecorator decorator) {
    super(decorator);
  }

  /**
   * Hooks that decide whether the left edge may snap to text.xStart and the right edge to
   * text.xEnd.
   */
  protected abstract boolean getExtendStart();

  protected abstract boolean getExtendEnd();

  protected void appendSingle(float x, float y, float width,
                              Color color,
                              boolean lastRun,
                              boolean lastItem,
                              Item item) {
    LineMetrics metrics = item.getLineMetrics(decorator.fontRenderContext);
    // x2 is captured before x may move, so an extended start keeps the original right edge: x=50,
    // width=20, xStart=10 gives x=10 and w0=60.
    float x2 = x + width;

    if (lastRun && getExtendStart()) {
      x = decorator.text.xStart;
    }
    boolean extendEnd = getExtendEnd();
    // With the end extended on the last item, the width reaches text.xEnd instead of the item's
    // own end.
    float w0 = lastItem && extendEnd ? decorator.text.xEnd - x : x2 - x;

    float yStart = decorator.text.yStart;
    float yEnd = decorator.text.yEnd;
    // Same geometry, but each edge is snapped by roundToPixel, and the width and height are taken
    // from the rounded edges rather than rounded themselves.
    if (baselineShifted) {
      x = (float) decorator.roundToPixel(x, false);
      w0 = lastItem && extendEnd ? (float) decorator.roundToPixel(decorator.text.xEnd, false) - x
          : (float) decorator.roundToPixel(x2, false) - x;
      float y0 = Float.isNaN(yStart) ? y - (float) decorator
          .roundToPixel(metrics.getAscent(), true) : (float) decorator.roundToPixel(yStart, false);
      float y1 = Float.isNaN(yEnd) ? y + (float) decorator
          .roundToPixel(metrics.getDescent() + metrics.getLeading(), true) - y0 : (float) decorator
          .roundToPixel(yEnd - y0 + 1, true);
      decorator.paintables.add(new DecorationElement(new Rectangle2D.Float(x,
                                                                           y0,
                                                                           w0,
                                                                           y1),
                                                     color,
                                                     item.shadowDescriptor));
    } else {
      // Example: y=20, ascent 10, descent 3, leading 1 with NaN bounds gives top 10 and height 14;
      // yStart=8, yEnd=22 gives height 15 (22-8+1).
      float y0 = Float.isNaN(yStart) ? y - metrics.getAscent() : yStart;
      float y1 = Float.isNaN(yEnd) ? y + metrics.getDescent() + metrics.getLeading() - y0 : yEnd - y0
          + 1;
      decorator.paintables.add(new DecorationElement(new Rectangle2D.Float(x,
                                                                           y0,
                                                                           w0,
                                                                           y1),
                                                     color,
                                                     item.shadowDescriptor));
    }
  }

  /**
   * The {@link BackgroundDecorator} decorates the background of a text.
   *
   */
  static class BackgroundDecorator extends RectangleDecorator {

    /**
     * Creates a new BackgroundDecorator for the passed decorator.
     *
     * @param decorator
     *          the text decorator
     */
    public BackgroundDecorator(TextDecorator decorator) {
      super(decorator);
    }

    protected Color getColor(Item item) {
      return item.background;
    }

    protected boolean getExtendStart() {
      return decorator.text.backgroundExtendStart;
    }

    protected boolean getExtendEnd() {
      return decorator.text.backgroundExtendEnd;
    }

  }

  /**
   * The {@link OverlayDecorator} adds a transparent overlay decoration to all character with a
   * background.
   *
   */
  static class OverlayDecorator extends RectangleDecorator {

    /**
     * Creates a new OverlayDecorator for the passed decorator.
     *
     * @param decorator
     *          the text decorator
     */
    public OverlayDecorator(TextDecorator decorator) {
      super(decorator);
    }

    protected Color getColor(Item item) {
      Color background = item.background;
      if (background != null) {
        // Keeps the background's RGB but sets alpha to 127 of 255, so what lies under the overlay
        // stays about half visible.
        return new Color(background.getRed(),
                         background.getGreen(),
                         background.getBlue(),
                         127);
      }
      return null;
    }

    protected boolean getExtendStart() {
      return decorator.text.backgroundExtendStart;
    }

    protected boolean getExtendEnd() {
      return decorator.text.backgroundExtendEnd;
    }

  }

}
