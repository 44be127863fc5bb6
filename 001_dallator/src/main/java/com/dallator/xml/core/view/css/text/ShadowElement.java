package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;

/**
 * the {@link ShadowElement} represents a group of {@link ShadowPaintable}
 * elements to be painted as a substructure to allow the application of a
 * shadow to these elements.
 */
public class ShadowElement implements Paintable {

  private final float boundsX1;

  private final float boundsY1;

  private final float boundsX2;

  private final float boundsY2;

  private final ShadowPaintable[] paintables;

  private final FontRenderContext fontRenderContext;

  private final ShadowImageFactory shadowImageFactory;

  private ShadowImage shadowImage;

  /**
   * Creates a new {@link ShadowElement} with the {@link ShadowPaintable}s covering
   * the given bounds using the given list of {@link ShadowPaintable}s. The
   * rendering of a blurred shadow is delegated to the given shadow-image factory.
   *
   * @param boundsX1 the left border of the paintables (bounds-area)
   * @param boundsY1 the top border of the paintables (bounds-area)
   * @param boundsX2 the right border of the paintables (bounds-area)
   * @param boundsY2 the bottom border of the paintables (bounds-area)
   * @param paintables the paintables painted inside this element
   * @param fontRenderContext the font-render-context used for a blurred shadow
   * @param shadowImageFactory the factory to create blurred shadow images
   */
  public ShadowElement(final float boundsX1, final float boundsY1,
                       final float boundsX2, final float boundsY2,
                       final ArrayList<ShadowPaintable> paintables,
                       FontRenderContext fontRenderContext,
                       ShadowImageFactory shadowImageFactory) {
    this.boundsX1 = boundsX1;
    this.boundsY1 = boundsY1;
    this.boundsX2 = boundsX2;
    this.boundsY2 = boundsY2;
    // The list is copied into an array. An empty list becomes null, which paint treats as nothing
    // to draw.
    this.paintables = toPaintableArray(paintables);
    this.fontRenderContext = fontRenderContext;
    this.shadowImageFactory = shadowImageFactory;
  }

  @Override
  public void paint(Graphics graphics) {
    if (paintables != null && paintables.length > 0) {
      // The first paintable's descriptor sets offset, blur and color for the whole group; the
      // descriptors of the others are not consulted.
      ShadowDescriptor shadowDescriptor = paintables[0].getShadowDescriptor();
      int offsetX = shadowDescriptor.getOffsetX();
      int offsetY = shadowDescriptor.getOffsetY();
      int blur = shadowDescriptor.getBlur();
      Color color = shadowDescriptor.getColor();
      // Without blur, every paint draws each paintable again, shifted by the offsets and
      // recoloured.
      if (blur == 0) {
        // Draw simple shadow by painting each element again with the offsets
        for (int i = 0; i < paintables.length; i++) {
          ShadowPaintable p = paintables[i];
          p.paint(graphics, offsetX, offsetY, color);
        }
      } else {
        // Draw shadow as blured shape
        if (shadowImage == null) {
          // Create new shadow as rendered, blured, scaled and transformed
          // AWT-Image
          shadowImage = shadowImageFactory.createShadowImage(boundsX1,
                                                             boundsY1,
                                                             boundsX2,
                                                             boundsY2,
                                                             paintables,
                                                             fontRenderContext,
                                                             blur,
                                                             offsetX,
                                                             offsetY,
                                                             color);
        }
        shadowImage.paint(graphics);
      }
    }
  }

  private ShadowPaintable[] toPaintableArray(ArrayList<ShadowPaintable>paintables) {
    int ln = paintables.size();
    if (ln > 0) {
      return paintables.toArray(new ShadowPaintable[ln]);
    }
    return null;
  }
}
