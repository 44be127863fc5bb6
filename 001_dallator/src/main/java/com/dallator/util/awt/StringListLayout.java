package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Lays out a list of short strings, each aligned within its own rectangle,
 * and paints them in one font.  A null string keeps its place in the list
 * but paints nothing.
 */
public class StringListLayout {

	/** Align at the left or top edge of the rectangle. */
	public static final int ALIGN_START = 0;

	/** Center in the rectangle. */
	public static final int ALIGN_CENTER = 1;

	/** Align at the right or bottom edge of the rectangle. */
	public static final int ALIGN_END = 5;

	private final ArrayList entries = new ArrayList();

	private Font font;

	private Color foreground;

	private FontRenderContext fontRenderContext;

	public StringListLayout() {
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Set the colour of the strings; without one they paint in the colour of
	 * the graphics context.
	 */
	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	/**
	 * Set the font render context used to measure the strings; without one
	 * that of the graphics context is used.
	 */
	public void setFontRenderContext(FontRenderContext fontRenderContext) {
		this.fontRenderContext = fontRenderContext;
	}

	/**
	 * Append a string aligned within the rectangle (x, y, width, height).
	 *
	 * @param horizontalAlignment ALIGN_START, ALIGN_CENTER or ALIGN_END
	 * @param verticalAlignment ALIGN_START, ALIGN_CENTER or ALIGN_END
	 */
	public void append(int x, int y, int width, int height, String string, int horizontalAlignment, int verticalAlignment) {
		entries.add(new Entry(x, y, width, height, string, horizontalAlignment, verticalAlignment));
	}

	/**
	 * Remove all strings.
	 */
	public void clear() {
		entries.clear();
	}

	/**
	 * Remove all strings and forget font and foreground.
	 */
	public void clearAll() {
		entries.clear();
		font = null;
		foreground = null;
	}

	/**
	 * Return the colour the string with the given index is painted in;
	 * subclasses may paint single strings differently.
	 */
	protected Color getActualForeground(int stringIndex, Color defaultForeground) {
		return defaultForeground;
	}

	/**
	 * Paint the strings that intersect the clip.
	 */
	public void paint(Graphics graphics) {
		Font usedFont = font != null ? font : graphics.getFont();
		FontRenderContext frc = fontRenderContext;
		if (frc == null) {
			frc = ((Graphics2D) graphics).getFontRenderContext();
		}
		Color defaultForeground = foreground != null ? foreground : graphics.getColor();
		Font oldFont = graphics.getFont();
		Color oldColor = graphics.getColor();
		graphics.setFont(usedFont);
		try {
			for (int i = 0, n = entries.size(); i < n; i++) {
				Entry e = (Entry) entries.get(i);
				if (e.string != null && e.string.length() > 0 && graphics.hitClip(e.x, e.y, e.width, e.height)) {
					Rectangle2D bounds = usedFont.getStringBounds(e.string, frc);
					LineMetrics metrics = usedFont.getLineMetrics(e.string, frc);
					float textHeight = metrics.getAscent() + metrics.getDescent();
					float x = e.x + offset(e.horizontalAlignment, e.width, (float) bounds.getWidth());
					float y = e.y + offset(e.verticalAlignment, e.height, textHeight) + metrics.getAscent();
					graphics.setColor(getActualForeground(i, defaultForeground));
					((Graphics2D) graphics).drawString(e.string, x, y);
				}
			}
		} finally {
			graphics.setFont(oldFont);
			graphics.setColor(oldColor);
		}
	}

	private static float offset(int alignment, int space, float extent) {
		switch (alignment) {
			case ALIGN_CENTER:
				return (space - extent) / 2f;
			case ALIGN_END:
				return space - extent;
			default:
				return 0f;
		}
	}

	static final class Entry {
		final int x;
		final int y;
		final int width;
		final int height;
		final String string;
		final int horizontalAlignment;
		final int verticalAlignment;

		Entry(int x, int y, int width, int height, String string, int horizontalAlignment, int verticalAlignment) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.string = string;
			this.horizontalAlignment = horizontalAlignment;
			this.verticalAlignment = verticalAlignment;
		}
	}
}
