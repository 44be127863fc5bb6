package com.dallator.eong.util;

import com.dallator.edf.JXMLComponent;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.eong.Editor;
import com.dallator.util.ObjectUtils;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.KeyStroke;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardShortcuts {
  /**
   * Token in configured shortcut strings that stands for the platform's menu modifier.
   */
  private static final String shortcutPlaceholder = "msck";
  private static final String shortcutModifier;
  private static final boolean isMacOs = ObjectUtils.isMacOs();
  private static final int screenResolution;

  static {
    screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
    int menuAccelerator = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // If the menu shortcut uses the meta key, as on macOS, the placeholder becomes meta; otherwise
    // it becomes ctrl.
    boolean isMeta = (menuAccelerator & KeyEvent.META_MASK) != 0;
    shortcutModifier = isMeta ? "meta" : "ctrl";
  }

  /**
   * Returns null when the action has no entry, no shortcut, or a malformed one. On macOS a
   * macShortcut entry takes precedence over shortcut; elsewhere only shortcut is read. Example:
   * msck shift Z becomes meta shift Z or ctrl shift Z.
   */
  public static KeyStroke getKeyStroke(String action, Editor editor) {
	  KeyStroke result = null;
    JSONObject shortcuts = editor.getEditorConfiguration().getShortcuts();
    try {
      if (shortcuts.has(action)) {
        JSONObject shortcutEntry = shortcuts.getJSONObject(action);
        if (shortcutEntry.has("macShortcut") && isMacOs) {
          result = parseKeyStroke((String) shortcutEntry.get("macShortcut"), action, editor);
        } else if (shortcutEntry.has("shortcut")) {
          result = parseKeyStroke((String) shortcutEntry.get("shortcut"), action, editor);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private static KeyStroke parseKeyStroke(String keyStrokeString, String action, Editor editor) {
    keyStrokeString = keyStrokeString.replace(shortcutPlaceholder, shortcutModifier);
    KeyStroke result = KeyStroke.getKeyStroke(keyStrokeString);
    if (result == null) {
      editor.getLogger().warning("Shortcut \"" + keyStrokeString + "\" for action \"" + action + "\" is not a correct shortcut definition.");
    }
    return result;
  }

  /**
   * Expects an object of categories, each mapping a string to its replacement. A malformed
   * category is printed and skipped, and the other categories still load.
   */
  public static void loadAutoCorrections(AutoCorrectEngine autoCorrectEngine, JSONObject autoCorrections) {
    Iterator i = autoCorrections.keys();
    while (i.hasNext()) {
      String category = i.next().toString();
      try {
        JSONObject categoryCorrections = autoCorrections.getJSONObject(category);
        Iterator j = categoryCorrections.keys();
        while (j.hasNext()) {
          String key = j.next().toString();
          String value = categoryCorrections.getString(key);
          autoCorrectEngine.addCorrection(key, value, category, 4);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public static void applyResolution(JXMLComponent component) {
    // Page mode 0 uses the screen's actual resolution for both values. Any other mode renders at
    // 2400 device dots per inch with the CSS pixel fixed at 96.
    if (component.getPageMode() == JXMLComponent.PAGE_MODE_CONTINUOUS) {
      component.setOutputDeviceResolution(screenResolution);
      component.setCSSPixelResolution(screenResolution);
    } else {
      component.setOutputDeviceResolution(2400);
      component.setCSSPixelResolution(ObjectUtils.DEFAULT_RESOLUTION);
    }
  }
}
