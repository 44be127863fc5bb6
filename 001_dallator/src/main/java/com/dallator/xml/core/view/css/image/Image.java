package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;

/**
 * An interface for image types that can be used by the CSS boxes
 * for their background images or representative image content.
 */
public interface Image {


  /**
   * @return Tells whether the image has an actual intrinsic width.
   */
  public boolean hasIntrinsicWidth();

  /**
   * @return Tells whether the image has an actual intrinsic height.
   */
  public boolean hasIntrinsicHeight();

  /**
   * Retrieves the intrinsic width.
   * The image is discarded on negative or null values instead
   * of treating these in a fall-back manner.
   * @return The intrinsic width of the image
   * or -1 if hasIntrinsicWidth() returns <code>false</code>.
   */
  public int getIntrinsicWidth();

  /**
   * Retrieves the intrinsic height.
   * The image is discarded on negative or null values instead
   * of treating these in a fall-back manner.
   * @return The intrinsic height of the image
   * or -1 if hasIntrinsicHeight() returns <code>false</code>.
   */
  public int getIntrinsicHeight();

  /**
   * Draws the image. This operation might only rely on utilizing the
   * graphics interface.
   * <p><b>IMPORTANT NOTE:</b>
   * This interface does not allow to make any assumptions
   * about the destination of the drawing functions.<b/>
   *
   * @param g The graphics destination of the whole view root, which is
   * usually a "dummy" graphics used for the Swing bounds. Simply use
   * drawImage(img, x, y) in AWT images to actually have the image drawn.
   * In other words: Do <b>not</b> neglect g, but use it!
   * @param left Left offset of the drawing destination. Typically
   * <code>(float) left() + paddingLeft + borderLeft</code>.
   * @param top Top offset of the drawing destination.
   * @param w Final width of the image (which might result
   * from the intrinsic size and crop).
   * @param h Final height of the image.
   */
  public void draw(Graphics2D g, float left, float top, float w, float h);
 
}
