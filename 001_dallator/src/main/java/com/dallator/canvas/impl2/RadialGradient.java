/*
 * Builds an AWT radial gradient paint between an inner circle (pointX, pointY, focusDistance) and
 * an outer circle (centerX, centerY, radius). createPaint rescales the stop offsets to cover only
 * the band between the two radii and forces them to be strictly increasing and no greater than 1.
 * It then passes them to RadialGradientPaint, centred on the outer circle, with a focus point
 * derived from the inner one.
 */
package com.dallator.canvas.impl2;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

final class RadialGradient extends GradientPaintBase {

  private final double pointX;
  private final double pointY;
  private final double focusDistance;
  private final double centerX;
  private final double centerY;
  private final double radius;

  public RadialGradient(final CanvasContext pContext,
                        final double pX0, final double pY0, final double pR0, final double pX1, final double pY1, final double pR1) {
    super(pContext);
    pointX = pX0;
    pointY = pY0;
    focusDistance = pR0;
    centerX = pX1;
    centerY = pY1;
    radius = pR1;
  }

  @Override
  protected Paint createPaint(final AffineTransform pTransform) {
    // A null stop list yields null, and a single stop yields its plain Color.
    final ArrayList<ColorStop> stops = getStops();
    if (stops != null) {
      final int size = stops.size();
      if (size == 1) {
        return stops.get(0).getColor();
      }
      final float[] fractions = new float[size];
      final Color[] colors = new Color[size];
      float lastFraction = -1f;
      // stop offsets are mapped onto the part of the radius outside the inner circle
      final float offset = (float) (focusDistance / radius);
      // With focusDistance 10 and radius 40, offset is 0.25 and range is 0.75, so stop offsets 0,
      // 0.5 and 1 become 0.25, 0.625 and 1.0.
      final float range = (float) ((radius - focusDistance) / radius);
      for (int i = 0; i < size; i++) {
        final ColorStop stop = stops.get(i);
        final float stopValue = offset + (float) stop.getOffset() * range;
        // fractions must be strictly increasing
        final float fraction = stopValue <= lastFraction ? Math.nextAfter(lastFraction, Double.POSITIVE_INFINITY) : stopValue;
        lastFraction = fraction;
        fractions[i] = fraction;
        colors[i] = stop.getColor();
      }
      // fractions must not exceed 1, so stops pushed past the end are moved back below it
      if (size > 0 && fractions[size - 1] > 1f) {
        fractions[size - 1] = 1f;
        // Setting the last fraction to 1 can tie or undercut earlier ones, so each is moved just
        // below its successor until one is already smaller; 0.9, 1.0 and 1.0000001 become 0.9,
        // just under 1, and 1.
        for (int i = size - 2; i >= 0 && fractions[i] >= fractions[i + 1]; i--) {
          fractions[i] = Math.nextAfter(fractions[i + 1], Double.NEGATIVE_INFINITY);
        }
      }
      // The focus lies on the line from the outer centre through the start point, pushed past that
      // point by focusDistance/(radius - focusDistance) of its offset from the centre.
      return new RadialGradientPaint(new Point2D.Double(centerX, centerY),
                                     (float) radius,
                                     new Point2D.Double(pointX + focusDistance * (pointX - centerX) / (radius - focusDistance),
                                                        pointY + focusDistance * (pointY - centerY) / (radius - focusDistance)),
                                     fractions,
                                     colors,
                                     MultipleGradientPaint.CycleMethod.NO_CYCLE,
                                     MultipleGradientPaint.ColorSpaceType.SRGB,
                                     pTransform);
    }
    return null;
  }

}
