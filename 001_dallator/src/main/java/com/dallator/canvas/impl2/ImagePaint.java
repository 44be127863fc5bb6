/*
 * Turns an image source (an HTML image element, a canvas element or a canvas element alias) into a
 * BufferedImage once, at construction, through the context's image provider, and hands out a
 * repeating texture paint for it. getPaint caches the paint and rebuilds it only when the
 * transform passed in differs from the one recorded at the last build. With no provider or no
 * image, the image stays null and the paint is fully transparent black. The inner texture paint
 * applies the pattern transform on top of the device transform that Java2D supplies when drawing
 * starts.
 */
package com.dallator.canvas.impl2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import org.w3c.dom.html.HTMLImageElement;

import com.dallator.canvas.CanvasElement;
import com.dallator.canvas.CanvasElementAlias;

/**
 * The pattern object for surfaces.
 */
final class ImagePaint implements CanvasPattern {

  // --- Members --------------------------------------------------------------
  
	private final CanvasContext context;
  private final BufferedImage image;
  private final String imageKey;

  /**
   * Holds a copy of the values of the transform the cached paint was built with, so later changes
   * to the caller's object do not affect the cache check.
   */
  private final AffineTransform transform = new AffineTransform();
  private Paint cachedPaint;

  // --- Constructors ---------------------------------------------------------
  
	public ImagePaint(CanvasContext context, HTMLImageElement img, String imageKey) {
    this.context = context;
		this.image = loadImage(img);
    this.imageKey = imageKey;
	}
	
	public ImagePaint(CanvasContext context, CanvasElement canvasElement, String imageKey) {
    this.context = context;
		this.image = loadImage(canvasElement);
    this.imageKey = imageKey;
	}

	public ImagePaint(CanvasContext context, CanvasElementAlias canvasElementAlias, String imageKey) {
    this.context = context;
		this.image = loadImage(canvasElementAlias);
    this.imageKey = imageKey;
	}
	
	// --- Methods --------------------------------------------------------------
	
  Paint getPaint(AffineTransform transform) {
    // AffineTransform equality compares matrix values, so a different but equal transform object
    // reuses the cached paint.
    if (cachedPaint == null || !this.transform.equals(transform)) {
      cachedPaint = createPaint(transform);
      this.transform.setTransform(transform);
    }

    return cachedPaint;
  }

  /**
   * The anchor rectangle covers one copy of the image at the origin, so tiles repeat every width
   * by height units, e.g. a 16x8 image starts tiles at x = 0, 16, 32.
   */
  private Paint createPaint(AffineTransform transform) {
    if (image == null) {
      // no image is available, so the pattern paints transparent black
      return new Color(0, 0, 0, 0);
    }
    // the texture is anchored at the origin (0, 0)
    return new TransformedTexturePaint(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()), transform);
	}

  /**
   * The three loadImage overloads differ only in which provider overload they call.
   */
  private BufferedImage loadImage(HTMLImageElement image) {
    final ImageProvider imageProvider = context.getImageProvider();
		if (imageProvider != null) {
      return toBufferedImage(imageProvider.getImage(image));
		}
		
		return null;
	}

  private BufferedImage loadImage(CanvasElement image) {
    final ImageProvider imageProvider = context.getImageProvider();
		if (imageProvider != null) {
      return toBufferedImage(imageProvider.getImage(image));
		}
		
		return null;
	}

  private BufferedImage loadImage(CanvasElementAlias image) {
    final ImageProvider imageProvider = context.getImageProvider();
		if (imageProvider != null) {
      return toBufferedImage(imageProvider.getImage(image));
		}
		
		return null;
	}

  private BufferedImage toBufferedImage(Image image) {
    if (image != null) {
      // create a buffered image and copy the image to the buffered image
      final ColorModel colorModel = context.getCanvas().getColorModel();
      // The copy uses a raster built from the canvas color model, so the pattern pixels share the
      // canvas pixel layout.
      final BufferedImage bufferedImage = new BufferedImage(colorModel, colorModel.createCompatibleWritableRaster(image.getWidth(null), image.getHeight(null)), false, null);
      final Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
      g.drawImage(image, 0, 0, null);
      g.dispose();
      
      // return the buffered image
      return bufferedImage;
    }
    
    return null;
  }
  
  // --- Inner Class ---------------------------------------------------------
  
  // Texture paint that applies an additional transform on top of the
  // transform passed in when the paint context is created.
	final class TransformedTexturePaint extends TexturePaint {

		/**
		 * Kept by reference: it is the same object that was passed to getPaint when this paint was
		 * built.
		 */
		private AffineTransform transform;

		public TransformedTexturePaint(BufferedImage texture, Rectangle2D anchor, AffineTransform transform) {
			super(texture, anchor);
			this.transform = transform;
		}

		@Override
		public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
			AffineTransform transform;
			// When no device transform is supplied, the identity is used so that only the pattern
			// transform applies.
			if (xform == null) {
				transform = new AffineTransform();
			} else {
				// Cloned so that the concatenation below leaves the caller's transform unchanged.
				transform = (AffineTransform) xform.clone();
			}

			// Concatenation applies this.transform first, then xform. For example, with a pattern
			// scale of 2 and a device shift of 10 in x, texture point (1, 0) goes to (2, 0) and
			// then to (12, 0).
			transform.concatenate(this.transform);

			return super.createContext(cm, deviceBounds, userBounds, transform, hints);
		}
	}
}
