/*
 * Draws a blurred, tinted drop shadow of one shape through a begin/draw pair of calls. beginShadow
 * clears a padded offscreen shape buffer and returns a Graphics2D translated so canvas coordinates
 * land inside it. The caller paints the shape there, and drawShadow then blurs the shape's alpha
 * coverage into a second buffer, tints it and paints it at the shadow offset. The blurred image is
 * built once per beginShadow and reused until the next beginShadow or clear.
 */
package com.dallator.canvas.impl2;

import com.dallator.canvas.impl.Bitmap;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

final class ShadowRenderer {

	private final CanvasContext context;
    private final Bitmap shapeBuffer = new Bitmap();
    private final Bitmap shadowBuffer = new Bitmap();
    /**
     * Finished shadow image; null means the next drawShadow must rebuild it.
     */
    private Image shadowImage;
	private final AffineTransform shadowTransform = new AffineTransform();

	private int blurRadius;
	private int offsetX;
	private int offsetY;
	private int originX;
	private int originY;

	private int horizontalRadius;
	private ConvolveOp horizontalBlur;
	private int verticalRadius;
	private ConvolveOp verticalBlur;
	
	public ShadowRenderer(CanvasContext context) {
		this.context = context;
	}

	public Graphics2D beginShadow(Rectangle bounds) {
        shadowImage = null;

        blurRadius = (int) Math.round(context.state.getShadowBlur());
        offsetX = (int) Math.round(context.state.getShadowOffsetX());
        offsetY = (int) Math.round(context.state.getShadowOffsetY());
        
		// Margin added on every side so the blur can spread past the shape. Example: blur 2 gives
		// margin 5, so bounds (10,20,100,50) give a 110x60 buffer with origin (5,15).
		int radius = blurRadius * 2 + 1;
        
		Bitmap bitmap = context.getCanvas().getBitmap();
		shapeBuffer.setWidth(bounds.width + radius * 2);
		shapeBuffer.setHeight(bounds.height + radius * 2);
        shapeBuffer.setPixelSize(bitmap.getPixelSize());
        shapeBuffer.setColorModel(bitmap.getColorModel());
        shapeBuffer.clear();
        
        originX = bounds.x - radius;
        originY = bounds.y - radius;
		Graphics2D graphics = shapeBuffer.getGraphics();
        graphics.translate(-originX, -originY);
		return graphics;
	}
	
	public void drawShadow(Graphics2D graphics) {
        blur();
		graphics.drawImage(shadowImage, shadowTransform, null);
	}
	
	private void blur() {
        if (shadowImage == null) {
            // Applies the opposite of the translation set in beginShadow to the shape buffer's
            // graphics.
            shapeBuffer.getGraphics().translate(originX, originY);

            shadowBuffer.copyFrom(shapeBuffer);
            shadowBuffer.clear();
            
            BufferedImage source = shapeBuffer.getBufferedImage();
            BufferedImage target = shadowBuffer.getBufferedImage();
            
            int pixelSize = shapeBuffer.getPixelSize();
            Raster srcRaster = source.getAlphaRaster();
            WritableRaster dstRaster = target.getAlphaRaster();
			dstRaster.setRect(0, 0, srcRaster);
            if (blurRadius > 0) {
            	shapeBuffer.clear();
            	// Two one-dimensional passes run horizontally into the shape buffer, then
            	// vertically back into the shadow buffer, so the result ends in target. Each
            	// destination is cleared first. The radius is multiplied by the pixel size,
            	// matching the 1/pixelSize scale used when drawing.
            	horizontalKernel(blurRadius * pixelSize).filter(target, source);
            	shadowBuffer.clear();
            	verticalKernel(blurRadius * pixelSize).filter(source, target);
            }

            Graphics2D g = shadowBuffer.getGraphics();
    		// SrcIn scales the shadow colour by the blurred alpha already in the buffer.
    		// Antialiasing is off for this fill, and the old hint is restored afterwards.
    		g.setComposite(AlphaComposite.SrcIn);
    		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(context.state.getShadowColorValue());
			g.fillRect(0, 0, target.getWidth(), target.getHeight());
			g.setComposite(AlphaComposite.Src);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
            
            shadowImage = target;

            double inversePixelSize = 1d / pixelSize;
            // Puts the buffer back at its canvas origin plus the rounded shadow offset, scaled
            // down by the pixel size.
            shadowTransform.setToTranslation(originX + offsetX, originY + offsetY);
			shadowTransform.scale(inversePixelSize, inversePixelSize);
        }
	}
	
	public void clear() {
        shapeBuffer.reset();
        shadowBuffer.reset();
        shadowImage = null;
	}
	
	private ConvolveOp horizontalKernel(int radius) {
		// Rebuilt only when the radius changes; the first call always builds because the op is
		// still null.
		if (radius != horizontalRadius || horizontalBlur == null) {
			horizontalRadius = radius;
			horizontalBlur = createBlurKernel(radius, false);
		}
		return horizontalBlur;
	}
	
	private ConvolveOp verticalKernel(int radius) {
		if (radius != verticalRadius || verticalBlur == null) {
			verticalRadius = radius;
			verticalBlur = createBlurKernel(radius, true);
		}
		return verticalBlur;
	}
	
	private ConvolveOp createBlurKernel(int radius, boolean vertical) {
		// Integer division floored at 1: radius 4 gives sigma 2 and a 9-tap kernel. The taps are
		// then normalised to sum 1, so the divisor cancels out and total alpha is kept.
		float sigma = Math.max(1, radius / 2);
		float divisor = (float) (Math.sqrt(2 * sigma * sigma * Math.PI));
		float[] matrix = new float[radius * 2 + 1];
		float sum = 0;
		for (int x = -radius; x <= radius; ++x) {
			int index = x + radius;
			matrix[index] = (float)Math.exp(-(x * x) / (2 * sigma * sigma)) / divisor;
			sum += matrix[index];
		}
		for (int i = 0; i < matrix.length; ++i) {
			matrix[i] /= sum;
		}
		Kernel kernel = vertical ? new Kernel(1, matrix.length, matrix) : new Kernel(matrix.length, 1, matrix);
		return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
	}
}
