package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The ShadowImage contains a computed image of the shadow and the transform
 * required to draw the shadow with the correct size, position and rotation.
 */
final class ShadowImage implements Paintable {

  private final BufferedImage image;

  private final AffineTransform transform;

  /**
   * Creates a new shadow-image using the given buffered image and the
   * given transform.
   *
   * @param image rendered shadow as image
   * @param transform transform to apply when painting the image
   */
  public ShadowImage(BufferedImage image, AffineTransform transform) {
    this.image = image;
    this.transform = transform;
  }

  @Override
  public void paint(Graphics graphics) {
    Graphics2D g2d = (Graphics2D) graphics;
    // The transform already holds position, shadow offset and the inverse device scale, so no
    // other setup is needed. No observer is passed because the image is fully built.
    g2d.drawImage(image, transform, null);
  }

}
