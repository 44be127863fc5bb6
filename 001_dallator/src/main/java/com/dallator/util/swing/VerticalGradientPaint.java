/*
 * Implements Paint by building a cyclic GradientPaint anew for each paint context, anchored to the
 * component's current visible rectangle, so the gradient stays fixed on screen while the component
 * scrolls.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import javax.swing.JComponent;

/**
 * A paint with two colors as a cyclic gradient in vertical direction,
 * based on the visible area of a component.
 */
public final class VerticalGradientPaint implements Paint {
	private final JComponent component;
	private final Color startColor;
	private final Color endColor;

	public VerticalGradientPaint(final JComponent component, final Color startColor, final Color endColor) {
		this.component = component;
		this.startColor = startColor;
		this.endColor = endColor;
	}

	public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds, final AffineTransform xform, final RenderingHints hints) {
		// For example, visible y 100 and height 400 give a start at y 100 and an end at 100 +
		// 1200/4 = 400. The multiplication comes first, so the integer division loses less.
		final Rectangle visibleRect = component.getVisibleRect();
		// the gradient spans three quarters of the visible height and then repeats
		return new GradientPaint(visibleRect.x, visibleRect.y, startColor, visibleRect.x, visibleRect.y + 3*visibleRect.height / 4, endColor, true)
				.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return OPAQUE;
	}


}
