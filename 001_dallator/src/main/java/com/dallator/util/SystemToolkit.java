package com.dallator.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * Static helpers about the platform and the user (operating system, user name, screen
 * resolution, opening files and links with the desktop) and small null-safe object, array and
 * list model helpers.
 */
public class SystemToolkit {

  /** The screen resolution in dots per inch, 96 where no screen is available. */
  public static final int SCREEN_RESOLUTION = determineScreenResolution();

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

  private SystemToolkit() {
  }

  private static int determineScreenResolution() {
    if (GraphicsEnvironment.isHeadless()) {
      return ObjectUtils.DEFAULT_RESOLUTION;
    }
    try {
      return Toolkit.getDefaultToolkit().getScreenResolution();
    }
    catch (Throwable e) {
      return ObjectUtils.DEFAULT_RESOLUTION;
    }
  }

  // Platform.

  public static boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("windows");
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  public static String getUserHome() {
    return System.getProperty("user.home");
  }

  /**
   * Returns the initials of a name: the upper-cased first letter of each word; an empty string
   * for a null name.
   */
  public static String getUserInitials(String name) {
    StringBuffer initials = new StringBuffer();
    if (name != null) {
      boolean wordStart = true;
      for (int i = 0; i < name.length(); i++) {
        char ch = name.charAt(i);
        if (Character.isLetterOrDigit(ch)) {
          if (wordStart) {
            initials.append(Character.toUpperCase(ch));
          }
          wordStart = false;
        }
        else {
          wordStart = true;
        }
      }
    }
    return initials.toString();
  }

  /**
   * Returns a format for ISO 8601 time stamps in UTC, such as 2008-02-01T10:20:30Z.
   */
  public static DateFormat createISO8601DateFormat() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  /**
   * Opens the file with the application the desktop associates with it; returns false if the
   * desktop could not open it.
   */
  public static boolean open(File file) {
    try {
      Desktop.getDesktop().open(file);
      return true;
    }
    catch (IOException e) {
      return false;
    }
    catch (RuntimeException e) {
      // No desktop support (headless, unsupported action, ...).
      return false;
    }
  }

  /**
   * Opens the URL (or a file path) in the desktop browser, mail program or associated
   * application; returns false if the desktop could not open it.
   */
  public static boolean open(String url) {
    if (url == null) {
      return false;
    }
    URI uri;
    try {
      uri = new URI(url);
    }
    catch (URISyntaxException e) {
      uri = null;
    }
    if (uri == null || uri.getScheme() == null || uri.getScheme().length() == 1) {
      return open(new File(url));
    }
    try {
      if ("mailto".equalsIgnoreCase(uri.getScheme())) {
        Desktop.getDesktop().mail(uri);
      }
      else {
        Desktop.getDesktop().browse(uri);
      }
      return true;
    }
    catch (IOException e) {
      return false;
    }
    catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Returns the boolean value of the key in the map (a Boolean or a string "true"/"false"), or
   * the default value if the map or the key is missing.
   */
  public static boolean getBoolean(Map map, Object key, boolean defaultValue) {
    if (map != null) {
      Object value = map.get(key);
      if (value instanceof Boolean) {
        return ((Boolean)value).booleanValue();
      }
      if (value != null) {
        return Boolean.valueOf(value.toString().trim()).booleanValue();
      }
    }
    return defaultValue;
  }

  // Objects.

  /**
   * Compares two objects with equals; null is only equal to null.
   */
  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a == b || a.equals(b);
  }

  /**
   * Compares two arrays element by element with objectEquals.
   */
  public static boolean arrayEquals(Object[] a, Object[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (!objectEquals(a[i], b[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the class name without its package (and with $ of nested classes kept).
   */
  public static String getSimpleClassName(Class type) {
    String name = type.getName();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /**
   * Removes the object itself (compared by identity, not equals) from the list; returns true if
   * it was there.
   */
  public static boolean removeObject(List list, Object object) {
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i) == object) {
          list.remove(i);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if value is a single bit 2^n with n at most maxExponent.
   */
  public static boolean isPowerOfTwo(int value, int maxExponent) {
    for (int i = 0; i <= maxExponent; i++) {
      if (value == (1 << i)) {
        return true;
      }
    }
    return false;
  }

  // List models.

  /**
   * Returns the elements of the list model as an array.
   */
  public static Object[] listModelToArray(ListModel model) {
    if (model == null) {
      return new Object[0];
    }
    Object[] array = new Object[model.getSize()];
    for (int i = 0; i < array.length; i++) {
      array[i] = model.getElementAt(i);
    }
    return array;
  }

  /**
   * Adds the elements of the list model to the collection (a new list if it is null), skipping
   * elements already in it if unique is set, and returns the collection.
   */
  public static Collection listModelToCollection(ListModel model, Collection collection, boolean unique) {
    if (collection == null) {
      collection = new ArrayList();
    }
    if (model != null) {
      for (int i = 0; i < model.getSize(); i++) {
        Object element = model.getElementAt(i);
        if (!unique || !collection.contains(element)) {
          collection.add(element);
        }
      }
    }
    return collection;
  }

  /**
   * Returns a copy of the list model that does not change when the model does, or null for
   * null.
   */
  public static ListModel listModelToListModel(ListModel model) {
    if (model == null) {
      return null;
    }
    DefaultListModel copy = new DefaultListModel();
    for (int i = 0; i < model.getSize(); i++) {
      copy.addElement(model.getElementAt(i));
    }
    return copy;
  }
}
