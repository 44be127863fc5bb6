/*
 * Static helpers shared by the editor: running work privileged on the Swing event thread, turning
 * configured shortcut strings into key strokes, loading auto-corrections from JSON, choosing
 * output resolution by page mode, listing font families and spotting HTML saved by Microsoft Word.
 * The constants are computed once when the class loads; the font list is read from the graphics
 * environment only then, so fonts installed later are not listed.
 */
package com.dallator.eong.util;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.eong.Editor;
import com.dallator.util.ObjectUtils;
import com.dallator.util.SystemToolkit;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorUtilities {

	private static final String SHORTCUT_PLACEHOLDER = "msck";

	/**
	 * Shortcuts use meta when the platform menu shortcut key includes the meta key, otherwise
	 * ctrl.
	 */
	private static final String MODIFIER_KEY = (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() & InputEvent.META_MASK) != 0 ? "meta" : "ctrl";

	private static final boolean IS_MAC = SystemToolkit.isMac();

	private static final int SCREEN_RESOLUTION = Toolkit.getDefaultToolkit().getScreenResolution();

	private static String[] FONT_FAMILIES = null;
	
	static {
		// Font family names are read once at class load and the same array is returned by
		// getFontFamilies on every call.
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontFamilies = environment.getAvailableFontFamilyNames();
		ArrayList list = new ArrayList();
		for (String font : fontFamilies) {
			list.add(font);
		}
		FONT_FAMILIES = (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Runs the given action inside AccessController.doPrivileged on the event
	 * dispatch thread. When called from another thread, waits until the action
	 * has been run.
	 * 
	 * @param action
	 */
	public static void runPrivilegedOnEdt(final Runnable action) {
		// Any Throwable, including an interrupted wait or an error thrown by the action, is
		// printed and swallowed, so the caller cannot tell whether the action ran.
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				AccessController.doPrivileged(new PrivilegedAction<Object>() {

					public Object run() {
						action.run();
						return null;
					}
				});
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						AccessController.doPrivileged(new PrivilegedAction<Object>() {

							public Object run() {
								action.run();
								return null;
							}
						});
					}
				});
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * On Mac a macShortcut entry wins over shortcut; an unknown action, an entry with neither key
	 * or a lookup error gives null.
	 */
	public static KeyStroke getShortcut(String action, Editor editor) {
		JSONObject jsonObject = editor.getEditorConfiguration().getActionConfig();
		String shortcutString = null;
		try {
			if (!jsonObject.has(action)) {
				return null;
			}
			JSONObject p = jsonObject.getJSONObject(action);
			if (p.has("macShortcut") && IS_MAC) {
				shortcutString = (String)p.get("macShortcut");
				return buildKeyStroke(shortcutString, action, editor);
			} else if (p.has("shortcut")) {
				shortcutString = (String)p.get("shortcut");
				return buildKeyStroke(shortcutString, action, editor);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private static KeyStroke buildKeyStroke(String shortcutString, String action, Editor editor) {
		KeyStroke keyStroke;

		// Example: "msck shift S" becomes "meta shift S" where the menu key is meta and "ctrl
		// shift S" elsewhere; a string KeyStroke cannot parse is logged and null is returned.
		shortcutString = shortcutString.replace(SHORTCUT_PLACEHOLDER, MODIFIER_KEY);
		keyStroke = KeyStroke.getKeyStroke(shortcutString);

		if (keyStroke == null) {
			editor.getLogger().warning("Shortcut \"" + shortcutString + "\" for action \"" + action + "\" is not a correct shortcut definition.");
		}
		return keyStroke;
	}

	/**
	 * Expects {language: {from: to}}; an error in one language, such as a non-object value or a
	 * non-string target, is printed and skips the rest of that language while the other languages
	 * still load.
	 */
	public static void loadAutoCorrections(AutoCorrectEngine autoCorrectEngine, JSONObject json) {
		Iterator languageItt = json.keys();
		while (languageItt.hasNext()) {
			String language = languageItt.next().toString();
			try {
				JSONObject corrections = json.getJSONObject(language);

				Iterator autoCorrectionItt = corrections.keys();
				while (autoCorrectionItt.hasNext()) {
					String fromValue = autoCorrectionItt.next().toString();
					autoCorrectEngine.learnAutoCorrection(fromValue, corrections.getString(fromValue), // to value
							language, 4);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

		}
	}

	public static void applyResolution(JXMLComponent component) {
		// Continuous mode uses the default resolution as device resolution and other page modes
		// use 2400; the CSS pixel resolution is the default in both cases.
		if (component.getPageMode() == JXMLComponent.PAGE_MODE_CONTINUOUS) {
			// set device resolution
			component.setOutputDeviceResolution(ObjectUtils.DEFAULT_RESOLUTION);
		} else {
			// set a very high device resolution
			component.setOutputDeviceResolution(2400);
		}
		// set CSS Pixel Resolution
		component.setCSSPixelResolution(ObjectUtils.DEFAULT_RESOLUTION);
	}

	public static String[] getFontFamilies() {
		return FONT_FAMILIES;
	}

	/**
	 * Looks only between the first "<html" and the first "<head" for the namespace text, case
	 * sensitively; content lacking either tag gives false.
	 */
	public static boolean isMicrosoftWordHtml(String content) {
		int microsoftNamespaceInHtmlTag = -1;
		int headTagOffset = -1;
		boolean microsoftTyped = false;
		if ((microsoftNamespaceInHtmlTag = content.indexOf("<html")) > -1 && (headTagOffset = content.indexOf("<head")) > -1) {
			microsoftTyped = content.substring(microsoftNamespaceInHtmlTag, headTagOffset).indexOf("schemas-microsoft-com") != -1;
		}
		return microsoftTyped;
	}

}
