package com.dallator.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Null-safe comparisons and small helpers about the platform and the screen.
 */
public class ObjectUtils {

  /** The resolution CSS pixels are measured in, 96 dots per inch. */
  public static final int DEFAULT_RESOLUTION = 96;

  /** The screen resolution in dots per inch (DEFAULT_RESOLUTION without a screen). */
  public static final int screenResolution = SystemToolkit.SCREEN_RESOLUTION;

  private ObjectUtils() {
  }

  /** Compares two objects with equals; null is only equal to null. */
  public static boolean areEqual(Object a, Object b) {
    return SystemToolkit.objectEquals(a, b);
  }

  /** Compares two objects with equals; null is only equal to null. */
  public static boolean equals(Object a, Object b) {
    return SystemToolkit.objectEquals(a, b);
  }

  /** Compares two objects with equals; null is only equal to null. */
  public static boolean isEqual(Object a, Object b) {
    return SystemToolkit.objectEquals(a, b);
  }

  /** Compares two objects with equals; null is only equal to null. */
  public static boolean equal(Object a, Object b) {
    return SystemToolkit.objectEquals(a, b);
  }

  /** Returns -1, 0 or 1 for a negative, zero or positive value. */
  public static int signum(int value) {
    return value < 0 ? -1 : (value > 0 ? 1 : 0);
  }

  public static String getUserName() {
    return SystemToolkit.getUserName();
  }

  public static boolean isMacOs() {
    return SystemToolkit.isMac();
  }

  /** Returns the class name without its package. */
  public static String getShortClassName(Class type) {
    return SystemToolkit.getSimpleClassName(type);
  }

  /**
   * Returns the screen size, or 1024 x 768 where no screen is available.
   */
  public static Dimension getScreenSize() {
    if (GraphicsEnvironment.isHeadless()) {
      return new Dimension(1024, 768);
    }
    return Toolkit.getDefaultToolkit().getScreenSize();
  }

  /**
   * Returns the element at the index in the iteration order of the collection, or null if the
   * index is out of range.
   */
  public static Object getElementAt(Collection collection, int index) {
    if (collection != null && index >= 0) {
      if (collection instanceof List) {
        return index < collection.size() ? ((List)collection).get(index) : null;
      }
      Iterator iterator = collection.iterator();
      for (int i = 0; iterator.hasNext(); i++) {
        Object element = iterator.next();
        if (i == index) {
          return element;
        }
      }
    }
    return null;
  }

  /**
   * Removes the object itself (by identity) from the list.
   */
  public static boolean removeIdentical(List list, Object object) {
    return SystemToolkit.removeObject(list, object);
  }

  /** Opens the URL in the desktop browser or mail program. */
  public static boolean browse(String url) {
    return SystemToolkit.open(url);
  }

  /** Opens the URL or file with the desktop. */
  public static boolean open(String url) {
    return SystemToolkit.open(url);
  }
}
