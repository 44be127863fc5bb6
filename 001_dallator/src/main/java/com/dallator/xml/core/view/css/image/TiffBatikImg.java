/*
 * A TIFF image decoded by Batik (a rendered image), drawn scaled into the box it is given.
 */
package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

public class TiffBatikImg implements Image {

  private final RenderedImage image;

  public TiffBatikImg(final RenderedImage image) {
    this.image = image;
  }

  /**
   * A rendered image always has a pixel size, so both intrinsic sizes are reported as present.
   */
  public boolean hasIntrinsicWidth() {
    return true;
  }

  public boolean hasIntrinsicHeight() {
    return true;
  }

  public int getIntrinsicWidth() {
    return image.getWidth();
  }

  public int getIntrinsicHeight() {
    return image.getHeight();
  }

  public void draw(final Graphics2D g, final float left, final float top, final float w, final float h) {
    // The translation comes first, so the scale below acts in image coordinates and the scaled
    // image starts at left, top.
    final AffineTransform transform = AffineTransform.getTranslateInstance(left, top);
    // Stretches the pixel size onto the box: a 200x100 image into a 100x100 box scales by 0.5 and
    // 1.0.
    transform.scale(w / image.getWidth(), h / image.getHeight());
    g.drawRenderedImage(image, transform);
  }
}
