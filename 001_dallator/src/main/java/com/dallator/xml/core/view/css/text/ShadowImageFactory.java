package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The {@link ShadowImageFactory} creates shadow-images used to simulate
 * blurred shadows.
 */
public final class ShadowImageFactory {

  private final BlurFilterFactory blurFilterFactory;

  private AffineTransform scaleTransform;

  public ShadowImageFactory() {
    blurFilterFactory = new BlurFilterFactory();
  }

  /**
   * Creates a new {@link ShadowImage} using given the bounds-coordinate representing
   * the rectangular area of the paintables, the paintables itself, the font-render-
   * context used for the same text-rendering attributes, the blur-radius representing
   * the weight of the shadow-blur, the offsets representing the distance of
   * the shadow to the surrounded paintables and the shadow-color.
   *
   * @param boundsX1 the left border of the paintables (bounds-area)
   * @param boundsY1 the top border of the paintables (bounds-area)
   * @param boundsX2 the right border of the paintables (bounds-area)
   * @param boundsY2 the bottom border of the paintables (bounds-area)
   * @param paintables the paintables of which to create a shadow
   * @param fontRenderContext the font-render-context of which the transform is used
   * @param blur the blur-radius representing the weight of the shadow blur
   * @param offsetX the horizontal offset of the shadow
   * @param offsetY the vertical offset of the shadow
   * @param color the color of the shadow
   * @return the shadow-image
   */
  public ShadowImage createShadowImage(float boundsX1, float boundsY1,
                                       float boundsX2, float boundsY2,
                                       Paintable[] paintables,
                                       FontRenderContext fontRenderContext,
                                       int blur, int offsetX, int offsetY, Color color) {
    // Bounds are inclusive, hence the +1 before rounding up: X1 2.5 and X2 12.2 give ceil(10.7) =
    // 11.
    int width = (int) Math.ceil(boundsX2 - boundsX1 + 1);
    int height = (int) Math.ceil(boundsY2 - boundsY1 + 1);
    // This margin on each side lets the blur spread without clipping: blur 3 gives extend 7,
    // adding 14 to both width and height.
    int extend = 1 + 2 * blur;
    double transformScaleX = 1.0;
    double transformScaleY = 1.0;
    if (scaleTransform != null) {
      transformScaleX = scaleTransform.getScaleX();
      transformScaleY = scaleTransform.getScaleY();
    } else {
        AffineTransform fontTransform = fontRenderContext.getTransform();
        transformScaleX = fontTransform.getScaleX();
        transformScaleY = fontTransform.getScaleY();
    }
    width += 2 * extend;
    height += 2 * extend;
    // The buffer is sized in device pixels using the scale: a width of 30 at scale 2 gives 60.
    int scaledWidth = (int) Math.ceil(width * transformScaleX);
    int scaledHeight = (int) Math.ceil(height * transformScaleY);
    BufferedImage image = new BufferedImage(scaledWidth,
                                            scaledHeight,
                                            BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2d = (Graphics2D) image.getGraphics();
    AffineTransform oldTransform = g2d.getTransform();
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         fontRenderContext.getAntiAliasingHint());
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                         fontRenderContext.getFractionalMetricsHint());
    // Scaling comes first, so the translations that follow are in user units.
    g2d.scale(transformScaleX, transformScaleY);
    g2d.translate(extend, extend);
    g2d.translate(-boundsX1, -boundsY1);

    for (int i = 0; i < paintables.length; i++) {
      Paintable p = paintables[i];
      p.paint(g2d);
    }

    g2d.setTransform(oldTransform);
    g2d.dispose();

    // Only alpha is copied into a fresh ARGB image, whose colour channels start at zero, so the
    // shadow shape is just this mask.
    BufferedImage fakeImage = new BufferedImage(image.getWidth(),
                                            image.getHeight(),
                                            BufferedImage.TYPE_INT_ARGB);
    fakeImage.getAlphaRaster().setRect(0, 0, image.getAlphaRaster());

    int blurX = blur;
    int blurY = blur;
    // scale the blur radius to device space
    int scaleBlurX = (int) Math.round(blurX * transformScaleX);
    int scaleBlurY = (int) Math.round(blurY * transformScaleY);

    // Each pass clears its destination first, and the vertical pass writes back into fakeImage,
    // which holds the result. With blur 0, fakeImage stays the unblurred mask.
    if (blur > 0) {
      // two passes: horizontal, then vertical
      clearImage(image);
      blurFilterFactory.createHBlurFilter(scaleBlurX).filter(fakeImage, image);
      clearImage(fakeImage);
      blurFilterFactory.createVBlurFilter(scaleBlurY).filter(image, fakeImage);
    }

    g2d = (Graphics2D) fakeImage.getGraphics();
    // SrcIn keeps the mask's alpha and replaces the colour, so an opaque colour keeps the blurred
    // alpha and a translucent one scales it down.
    g2d.setComposite(AlphaComposite.SrcIn);

    Object oldAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_OFF);

    g2d.setColor(color);
    g2d.fillRect(0, 0, fakeImage.getWidth(), fakeImage.getHeight());
    g2d.setComposite(AlphaComposite.Src);
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    g2d.dispose();

    // These steps undo the buffer setup in reverse: move to the bounds, back off by the margin,
    // apply the shadow offset, then shrink device pixels to user units.
    AffineTransform transform = new AffineTransform();
    transform.translate(boundsX1, boundsY1);
    transform.translate(-extend, -extend);
    transform.translate(offsetX, offsetY);
    transform.scale(1 / transformScaleX, 1 / transformScaleY);

    // fakeImage is already blurred and colored via Composition
    return new ShadowImage(fakeImage, transform);
  }

  private void clearImage(BufferedImage image) {
    Graphics2D g2d = image.createGraphics();
    g2d.setComposite(AlphaComposite.Clear);
    g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
    g2d.setComposite(AlphaComposite.Src);
    g2d.dispose();
  }

}
