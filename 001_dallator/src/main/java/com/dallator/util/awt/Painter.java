package com.dallator.util.awt;

import com.dallator.util.textdraw.ShapePainter;

import java.awt.Color;

/**
 * The shape painter of the editor's own painting code (carets, cursor boxes,
 * grids).  Like ShapePainter it holds a scratch path, so getPainter hands
 * out one painter per thread.
 */
public class Painter extends ShapePainter {

	private static final ThreadLocal perThreadInstance = new ThreadLocal() {
		protected Object initialValue() {
			return new Painter();
		}
	};

	public Painter() {
	}

	/**
	 * Return the painter of the current thread.
	 */
	public static Painter getPainter() {
		return (Painter) perThreadInstance.get();
	}

	/**
	 * Return true unless the colour is null or fully transparent.
	 */
	public static boolean isVisibleColor(Color color) {
		return isVisible(color);
	}

	/**
	 * Return the grey of the colour's brightness, lightened towards white by
	 * the given percentage.
	 */
	public Color getGrayColor(Color color, int percentage) {
		return desaturate(color, percentage);
	}
}
