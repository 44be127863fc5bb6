/*
 * Paints a colored bar, optionally with an image above it. paintIcon checks whether the component
 * it is given is enabled: if not, it switches to a gray copy of the image and colors desaturated
 * by 50. The gray copy is made whenever setIcon accepts an image, so both paths are always ready.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.dallator.util.textdraw.ShapePainter;

/**
 * An icon that paints a colored bar and optionally an image. When the component
 * is disabled, a grayed image and faded colors are painted instead.
 */
public class DisabledAwareIcon
		implements Icon {

	public static final int DEFAULT_SIZE = 16;
	public static final int DEFAULT_HEIGHT = DEFAULT_SIZE;
	/**
	 * Height of the bar when an image is set; without an image the bar fills the full icon height.
	 */
	public static final int DISABLED_HEIGHT = 4;

	private int width = DEFAULT_SIZE;
	private int height = DEFAULT_HEIGHT;

	private String label = null;
	/**
	 * A null color makes paintIcon draw only a black border; a null shadowColor leaves out the
	 * border around the colored bar.
	 */
	private Color color, shadowColor;
	private ImageIcon icon = null;
	private ImageIcon disabledIcon = null;

	/**
	 * Uses DEFAULT_SIZE for both sides and no shadow color.
	 */
	public DisabledAwareIcon() {
	}

	public DisabledAwareIcon(final int width, final int height, final Color shadowColor) {
		this.width = width;
		this.height = height;
		this.shadowColor = shadowColor;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void setIcon(final Icon newIcon) {
		// Anything that is not an ImageIcon, including null, is ignored and the previous image
		// stays, because the gray copy needs the underlying Image.
		if (newIcon instanceof ImageIcon) {
			icon = (ImageIcon) newIcon;
			// The gray copy is made once here rather than on every paint.
			disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
		}
	}

	public void setColor(final Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	public void paintIcon(final Component pcomp, Graphics g, final int x, final int y) {
		final ShapePainter shaper = ShapePainter.getInstance();
		int drawHeight = height;

		// with an image, only a thin bar is painted at the bottom
		if (icon != null) {
			// For example, height 16 with an image gives a 4-pixel bar starting at y + 12; without
			// an image the bar covers y to y + 16.
			drawHeight = DISABLED_HEIGHT;
		}
		if (pcomp.isEnabled()) {
			// Normal drawing
			if (icon != null) {
				icon.paintIcon(pcomp, g, x, y);
			}
			if (color != null) {
				shaper.fillRectangle(g, x,
						y + (height - drawHeight), width,
						drawHeight, color);

				if (shadowColor != null) {
					shaper.fillBorder(g, x,
							y + (height - drawHeight), width,
							drawHeight, 1, shadowColor);
				}
			} else {
				// Show simple border if no color is set
				shaper.fillBorder(g, x, y + (height - drawHeight), width, drawHeight, 1, Color.BLACK);
			}
		} else {
			// Mirrors the enabled branch, using the gray image and colors passed through
			// desaturate with 50.
			if (disabledIcon != null) {
				disabledIcon.paintIcon(pcomp, g, x, y);
			}
			if (color != null) {
				shaper.fillRectangle(g, x,
						y + (height - drawHeight), width,
						drawHeight, shaper.desaturate(color, 50));

				if (shadowColor != null) {
					shaper.fillBorder(g, x,
							y + (height - drawHeight), width,
							drawHeight, 1, shaper.desaturate(shadowColor, 50));
				}
			} else {
				shaper.fillBorder(g, x, y + (height - drawHeight), width, drawHeight, 1,
						shaper.desaturate(Color.BLACK, 50));
			}
		}
	}
}
