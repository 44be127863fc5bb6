package com.dallator.util.image;

import java.awt.Graphics2D;

/**
 * An image that can be laid out and painted: its intrinsic size in pixels and painting at its own
 * size or scaled into a box.
 */
public interface LayoutBox {

  /** Returns the intrinsic width, -1 if unknown. */
  int getWidth();

  /** Returns the intrinsic height, -1 if unknown. */
  int getHeight();

  /** Returns true once the image can be painted. */
  boolean isLoaded();

  /** Paints the image at its intrinsic size with its top left corner at (x, y). */
  void paint(Graphics2D g, int x, int y);

  /** Paints the image scaled into the box (x, y, width, height). */
  void draw(Graphics2D g, int x, int y, int width, int height);
}
