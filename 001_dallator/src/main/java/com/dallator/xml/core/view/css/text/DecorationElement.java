/*
 * Holds one decoration shape with its paint, optional stroke and shadow descriptor. Its bounds are
 * fixed at construction, and painting either outlines the shape with the stroke or fills it,
 * optionally shifted by an offset.
 */
package com.dallator.xml.core.view.css.text;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A simple implementation of a decoration shape (color item).
 * 
 */
public final class DecorationElement implements ShadowPaintable {

  /**
   * With no stroke, the bounds are the shape's own bounds and painting fills the shape.
   */
  public DecorationElement(Shape shape, Paint paint,
      ShadowDescriptor shadowDescriptor) {
    this.shape = shape;
    this.stroke = null;
    this.bounds = shape.getBounds2D();
    this.paint = paint;
    this.shadowDescriptor = shadowDescriptor;
  }

  public DecorationElement(Shape shape, Stroke stroke, Paint paint,
      ShadowDescriptor shadowDescriptor) {
    this.shape = shape;
    this.stroke = stroke;
    // The bounds cover the stroked outline, so a wider stroke gives larger bounds than the bare
    // shape.
    this.bounds = stroke.createStrokedShape(shape).getBounds2D();
    this.paint = paint;
    this.shadowDescriptor = shadowDescriptor;
  }

  @Override
  public float getBoundsX1() {
    return (float)bounds.getMinX();
  }

  @Override
  public float getBoundsY1() {
    return (float)bounds.getMinY();
  }

  @Override
  public float getBoundsX2() {
    return (float)bounds.getMaxX();
  }

  @Override
  public float getBoundsY2() {
    return (float)bounds.getMaxY();
  }

  @Override
  public ShadowDescriptor getShadowDescriptor() {
    return shadowDescriptor;
  }

  @Override
  public void paint(Graphics g) {
    // Paints at the origin, using the paint given at construction.
    paint(g, 0f, 0f, paint);
  }

  @Override
  public void paint(Graphics g, float tx, float ty, Paint paint) {
    Graphics2D g2d = (Graphics2D)g;

    // The interpolation hint is saved here so it can be put back after painting.
    Object oldHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g2d.setPaint(paint);
    // The transform is saved only for a nonzero offset; a zero offset skips both the translate and
    // the restore.
    AffineTransform at = tx == 0f && ty == 0f ? null : g2d.getTransform();
    if (at != null) {
      g2d.translate(tx, ty);
    }
    if (stroke != null) {
      g2d.setStroke(stroke);
      g2d.draw(shape);
    } else {
      g2d.fill(shape);
    }
    if (at != null) {
      g2d.setTransform(at);
    }
    // If no hint was set before, the nearest-neighbor hint stays set after painting.
    if (oldHint != null) {
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
    }
  }
  
  private final Shape shape;
  private final Stroke stroke;
  private final Paint paint;
  private final Rectangle2D bounds;
  private final ShadowDescriptor shadowDescriptor;
}
