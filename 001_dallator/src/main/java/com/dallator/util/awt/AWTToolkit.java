package com.dallator.util.awt;

import com.dallator.util.textdraw.GuiUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.event.InputEvent;

/**
 * Static helpers for AWT.
 */
public class AWTToolkit {

	/**
	 * Rendering hint value for text antialiasing on LCD screens with
	 * horizontal RGB subpixels.
	 */
	public static final Object VALUE_TEXT_ANTIALIAS_LCD_HRGB = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;

	/**
	 * Native clipboard format in which browsers put the address of the page
	 * copied from.
	 */
	public static final String SOURCE_URL_NATIVE = "msSourceUrl";

	/**
	 * MIME type of the data flavor reading the source URL.
	 */
	public static final String SOURCE_URL_MIME_TYPE = "text/x-msSourceUrl; charset=utf-16le";

	private AWTToolkit() {
	}

	/**
	 * Return true if the menu shortcut modifier (Command on the Mac, Control
	 * elsewhere) is down.
	 */
	public static boolean isPrimaryKeyDown(InputEvent event) {
		return GuiUtils.hasMenuShortcutModifier(event);
	}

	/**
	 * Map the native clipboard format holding the source URL of copied HTML
	 * to the data flavor "text/x-msSourceUrl", so that importers can read
	 * where pasted content came from.
	 */
	public static void enableSourceURLDataFlavors() {
		FlavorMap map = SystemFlavorMap.getDefaultFlavorMap();
		if (map instanceof SystemFlavorMap) {
			try {
				DataFlavor flavor = new DataFlavor(SOURCE_URL_MIME_TYPE);
				((SystemFlavorMap) map).addUnencodedNativeForFlavor(flavor, SOURCE_URL_NATIVE);
				((SystemFlavorMap) map).addFlavorForUnencodedNative(SOURCE_URL_NATIVE, flavor);
			} catch (ClassNotFoundException e) {
				// DataFlavor(String) only loads a representation class named in the type
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request the focus for the component once the pending events have been
	 * processed.
	 */
	public static void requestFocusLater(Component component) {
		GuiUtils.requestFocusLater(component);
	}

	/**
	 * Center the window, keeping its size, on its owner or, without an owner,
	 * on the screen.
	 */
	public static void center(Window window) {
		GuiUtils.centerOnOwner(window, window.getWidth(), window.getHeight());
	}

	/**
	 * Return true if the rectangles overlap; a null clip stands for no
	 * clipping and intersects everything.
	 */
	public static boolean intersects(Rectangle clip, Rectangle rectangle) {
		if (rectangle == null) {
			return false;
		}
		return clip == null || clip.intersects(rectangle);
	}
}
