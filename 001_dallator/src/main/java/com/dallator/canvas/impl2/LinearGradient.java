/*
 * Builds an AWT linear gradient paint running from a start point to an end point, using the color
 * stops held by GradientPaintBase. createPaint turns the stop offsets into strictly increasing
 * fractions no greater than 1, then passes them with the colors and the caller's transform to
 * LinearGradientPaint, with no cycling and sRGB interpolation.
 */
package com.dallator.canvas.impl2;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

final class LinearGradient extends GradientPaintBase {

  private final double startX;
  private final double startY;
  private final double endX;
  private final double endY;

  public LinearGradient(final CanvasContext pContext,
                        final double pX0, final double pY0, final double pX1, final double pY1) {
    super(pContext);
    startX = pX0;
    startY = pY0;
    endX = pX1;
    endY = pY1;
  }

  @Override
  protected Paint createPaint(final AffineTransform pTransform) {
    // A null stop list yields null, and a single stop is returned as its plain Color, which is
    // itself a Paint.
    final ArrayList<ColorStop> stops = getStops();
    if (stops != null) {
      final int size = stops.size();
      if (size == 1) {
        return stops.get(0).getColor();
      }
      final float[] fractions = new float[size];
      final Color[] colors = new Color[size];

      // Starting below any offset lets the first stop keep its own value.
      float lastFraction = -1f;
      for (int i = 0; i < size; i++) {
        final ColorStop stop = stops.get(i);
        final float stopValue = (float) stop.getOffset();
        // fractions must be strictly increasing
        final float fraction = stopValue <= lastFraction ? Math.nextAfter(lastFraction, Double.POSITIVE_INFINITY) : stopValue;
        // Offsets 0.5, 0.5 and 1 become 0.5, the next float above 0.5, and 1.
        lastFraction = fraction;
        fractions[i] = fraction;
        colors[i] = stop.getColor();
      }
      // keep every fraction at or below 1 while staying strictly increasing
      for (int i = size - 1; i >= 0; i--) {
        // Walking back from the end caps the last fraction at 1 and each other fraction just below
        // its successor, so offsets 1 and 1 end as just under 1, then 1.
        final float limit = i == size - 1 ? 1f : Math.nextAfter(fractions[i + 1], Double.NEGATIVE_INFINITY);
        if (fractions[i] > limit) {
          fractions[i] = limit;
        }
      }
      return new LinearGradientPaint(new Point2D.Double(startX, startY),
                                     new Point2D.Double(endX, endY),
                                     fractions,
                                     colors,
                                     MultipleGradientPaint.CycleMethod.NO_CYCLE,
                                     MultipleGradientPaint.ColorSpaceType.SRGB,
                                     pTransform);
    }
    return null;
  }

}
