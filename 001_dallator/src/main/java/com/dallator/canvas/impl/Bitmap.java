/*
 * Holds a lazily created raster image whose device size is the logical width and height multiplied
 * by pixelSize, in a chosen color model. Every change to size, pixel size or color model drops the
 * image and its Graphics2D, so the next getBufferedImage or getGraphics call returns a fresh blank
 * image. Drawing goes through a Graphics2D scaled by pixelSize, so callers work in logical units.
 * copyRegion clips rectangles in logical units and copies raw rasters. The IntTable methods expose
 * the same raster as one flat array of samples.
 */
package com.dallator.canvas.impl;

import com.dallator.canvas.impl2.IntTable;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public final class Bitmap implements IntTable {
	int width;
	int height;
	/**
	 * Device pixels per logical unit along each axis; zero until set, which keeps getBufferedImage
	 * returning null.
	 */
	int pixelSize;
	ColorModel colorModel;
	/**
	 * Cached from colorModel; zero when there is no color model, which makes count() zero.
	 */
	int numComponents;

	private BufferedImage image;
	private Graphics2D graphics;

	public Bitmap() {
	}

	public void setWidth(int width) {
		this.width = width;
		invalidate();
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
		invalidate();
	}

	public int getHeight() {
		return height;
	}

	public void setPixelSize(int pixelSize) {
		this.pixelSize = pixelSize;
		invalidate();
	}

	public int getPixelSize() {
		return pixelSize;
	}

	public void setColorModel(ColorModel colorModel) {
		this.colorModel = colorModel;
		numComponents = colorModel != null ? colorModel.getNumComponents() : 0;
		invalidate();
	}

	public ColorModel getColorModel() {
		return colorModel;
	}

	public int getNumComponents() {
		return numComponents;
	}

	/**
	 * Each setter runs only when the value actually differs, so copying identical settings keeps
	 * the current image and its contents instead of discarding them; only settings are copied, not
	 * pixels.
	 */
	public void copyFrom(Bitmap bitmap) {
		if (bitmap != null) {
			int w = bitmap.getWidth();
			if (w != width) {
				setWidth(w);
			}
			int h = bitmap.getHeight();
			if (h != height) {
				setHeight(h);
			}
			int p = bitmap.getPixelSize();
			if (p != pixelSize) {
				setPixelSize(p);
			}
			ColorModel c = bitmap.getColorModel();
			// Color models match when they are the same object or equal by equals(); two nulls
			// match.
			if (c != colorModel
					&& (c == null || colorModel == null || !colorModel
							.equals(c))) {
				setColorModel(c);
			}
		}
	}

	public int getPixelWidth() {
		return width * pixelSize;
	}

	public int getPixelHeight() {
		return height * pixelSize;
	}

	public void reset() {
		invalidate();
		width = 0;
		height = 0;
		pixelSize = 0;
		colorModel = null;
		numComponents = 0;
	}

	public boolean hasImage() {
		return image != null;
	}

	public BufferedImage getBufferedImage() {
		// Returns null until width, height and pixelSize are positive and a color model is set;
		// for example width 300, height 150, pixelSize 2 yields a 600 by 300 raster.
		if (image == null && width > 0 && height > 0 && pixelSize > 0
				&& colorModel != null) {
			image = new BufferedImage(colorModel, colorModel
					.createCompatibleWritableRaster(width * pixelSize, height
							* pixelSize), false, null);
		}
		return image;
	}

	public Graphics2D getGraphics() {
		if (graphics == null) {
			BufferedImage image = getBufferedImage();
			if (image != null) {
				graphics = image.createGraphics();
				// Scaling here lets callers draw in logical coordinates: with pixelSize 2, a point
				// at (10, 10) lands on device pixel (20, 20).
				graphics.scale(pixelSize, pixelSize);
				graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				graphics.setRenderingHint(
						RenderingHints.KEY_FRACTIONALMETRICS,
						RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
						RenderingHints.VALUE_STROKE_PURE);
			}
		}
		return graphics;
	}

	/**
	 * Erases the image to zero samples, alpha included, and leaves the graphics with the Src
	 * composite, so later drawing replaces pixels rather than blending with them; does nothing
	 * when no image can be created.
	 */
	public void clear() {
		Graphics2D g = getGraphics();
		if (g != null) {
			g.setComposite(AlphaComposite.Clear);

			// Anti-aliasing is switched off while clearing
			Object old = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_OFF);

			// The rectangle is given in the scaled coordinate space, so it covers at least the
			// whole image.
			g.fillRect(0, 0, width * pixelSize, height * pixelSize);

			// set source composite and restore the old anti-aliasing hint
			g.setComposite(AlphaComposite.Src);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
		}
	}

	/**
	 * Disposes the cached graphics before dropping the image; the next access rebuilds both blank.
	 */
	private void invalidate() {
		if (graphics != null) {
			graphics.dispose();
			graphics = null;
		}
		image = null;
	}

	/**
	 * Copies a logical rectangle of src into this bitmap at (dx, dy), clipping against both
	 * bitmaps. The source is clipped first, and the destination origin is shifted by however far
	 * the source's left and top edges moved. The destination is then clipped, and the source
	 * origin is shifted by the destination's clipping. Returns false when the rectangle misses
	 * either bitmap or either image cannot be created. Both sides are scaled with this bitmap's
	 * pixelSize.
	 */
	public boolean copyRegion(Bitmap src, int sx, int sy, int sw, int sh,
			int dx, int dy) {
		Bounds s = clipRegion(src, sx, sy, sw, sh);
		if (s != null) {
			Bounds d = clipRegion(this, dx + s.deltaX, dy + s.deltaY,
					s.width, s.height);
			if (d != null) {
				s = clipRegion(src, s.x + d.deltaX, s.y + d.deltaY, s.width,
						s.height);
				if (s != null) {
					BufferedImage dst = this.getBufferedImage();
					BufferedImage s2 = src.getBufferedImage();
					if (dst != null && s2 != null) {
						// getSubimage shares the destination's data, so setting its data writes
						// straight into this bitmap's image.
						BufferedImage region = dst.getSubimage(d.x * pixelSize,
								d.y * pixelSize, d.width * pixelSize, d.height
										* pixelSize);
						region.setData(s2.getSubimage(s.x * pixelSize, s.y
								* pixelSize, s.width * pixelSize, s.height
								* pixelSize).getRaster());
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clips the rectangle to src's logical size and returns null for empty or fully outside input;
	 * example: src width 100, x = -10, w = 30 gives x 0, width 20, deltaX 10, deltaWidth -10.
	 */
	private Bounds clipRegion(Bitmap src, int x, int y, int w, int h) {
		if (src == null || w <= 0 || h <= 0) {
			return null;
		}
		int sw = src.getWidth();
		int sh = src.getHeight();
		int l = x;
		int u = y;
		// r and d are the inclusive right and bottom edges.
		int r = x + w - 1;
		int d = y + h - 1;

		if (l >= sw || r < 0 || u >= sh || d < 0) {
			return null;
		}

		// Clip left, upper, right, bottom.
		if (l < 0) {
			l = 0;
		}
		if (r >= sw) {
			r = sw - 1;
		}
		if (u < 0) {
			u = 0;
		}
		if (d >= sh) {
			d = sh - 1;
		}

		return new Bounds(l, u, r - l + 1, d - u + 1, l - x, u - y,
				r - l + 1 - w, d - u + 1 - h);
	}

	/**
	 * A clipped rectangle plus how far its origin moved inward (deltaX, deltaY, never negative)
	 * and how much its size changed (deltaWidth, deltaHeight, never positive).
	 */
	static final class Bounds {
		final int x;
		final int y;
		final int width;
		final int height;
		final int deltaX;
		final int deltaY;
		final int deltaWidth;
		final int deltaHeight;

		public Bounds(int x, int y, int width, int height, int deltaX,
				int deltaY, int deltaWidth, int deltaHeight) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.deltaX = deltaX;
			this.deltaY = deltaY;
			this.deltaWidth = deltaWidth;
			this.deltaHeight = deltaHeight;
		}
	}

	// IntTable

	@Override
	public int count() {
		// One entry per sample: device width times device height times components, for example 300
		// × 150 × 4 = 180000 at pixelSize 1.
		return width * pixelSize * height * pixelSize * numComponents;
	}

	/**
	 * Silently ignores indexes out of range and calls made while no image can be created.
	 */
	@Override
	public void set(int index, int value) {
		if (index >= 0 && index < count()) {
			BufferedImage image = getBufferedImage();
			if (image != null) {
				// Samples are laid out row by row with components interleaved: with device width 3
				// and 4 components, index 14 is pixel 3, that is x 0, y 1, component 2.
				int i = index / numComponents;
				image.getRaster().setSample(i % (width * pixelSize),
						i / (width * pixelSize), index % numComponents, value);
			}
		}
	}

	/**
	 * Returns 0 for indexes out of range or when no image can be created; uses the same layout as
	 * set.
	 */
	@Override
	public int get(int index) {
		if (index >= 0 && index < count()) {
			BufferedImage image = getBufferedImage();
			if (image != null) {
				int i = index / numComponents;
				return image.getRaster().getSample(i % (width * pixelSize),
						i / (width * pixelSize), index % numComponents);
			}
		}
		return 0;
	}

}
