package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Paint;

/**
 * The {@link ShadowPaintable} provides painting with custom text-shadow-offsets.
 */
public interface ShadowPaintable extends Paintable {

  /**
   * Returns the left border of the paintables (bounds-area).
   *
   * @return the left border
   */
  public float getBoundsX1();

  /**
   * Returns the top border of the paintables (bounds-area).
   *
   * @return the top border
   */
  public float getBoundsY1();

  /**
   * Returns the right border of the paintables (bounds-area).
   *
   * @return the right border
   */
  public float getBoundsX2();

  /**
   * Returns the bottom border of the paintables (bounds-area).
   *
   * @return the bottom border
   */
  public float getBoundsY2();

  /**
   * Returns the {@link ShadowDescriptor} of the paintable used to paint the
   * shadow.
   *
   * @return the shadow-descriptor
   */
  public ShadowDescriptor getShadowDescriptor();

  /**
   * Paints the shape using the given shadow-offsets and color.
   *
   * @param g the graphics to paint onto
   * @param shadowOffsetX the horizontal offset of the shadow
   * @param shadowOffsetY the vertical offset of the shadow
   * @param color the shadow color
   */
  public void paint(Graphics g, float shadowOffsetX, float shadowOffsetY, Paint color);

}
