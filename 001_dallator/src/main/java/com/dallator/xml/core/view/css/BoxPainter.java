/*
 * Painting helpers a view root shares among its boxes: the table of named colors the renderer
 * paints its own decorations with, the wiggly line of misspelled words, and the mode in which
 * change bars are shown.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.paint.ColorResolver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BoxPainter {

  /**
   * Change bars are shown for all changes.
   */
  public static final int COLOR_BAR_MODE_ALL = 0;

  private final ColorMap colorMap = new ColorMap();
  private final ColorResolver colorResolver = new ColorResolver();
  private int colorBarMode = COLOR_BAR_MODE_ALL;
  private boolean colorBarModeSet = false;

  public final ColorMap getColorTable() {
    return colorMap;
  }

  public final ColorMap getColorMap() {
    return colorMap;
  }

  /**
   * Resolves computed colour text (as read from a box) to colours.
   */
  public final ColorResolver getColorResolver() {
    return colorResolver;
  }

  public final int getColorBarMode() {
    return colorBarMode;
  }

  public final boolean isColorBarModeSet() {
    return colorBarModeSet;
  }

  public void setColorBarMode(final int mode) {
    colorBarMode = mode;
    colorBarModeSet = true;
  }

  /**
   * Draws a wiggly line from x1 to x2 below the baseline: up and down strokes of the given
   * period, starting rising strokes of width rise and falling ones of width fall, height high.
   */
  public void drawWiggle(final Graphics2D g, final float x1, final float x2, final float baseline, final float period,
                         final float rise, final float fall, final float high) {
    if (x2 <= x1 || period <= 0) {
      return;
    }
    final GeneralPath path = new GeneralPath();
    final float bottom = baseline + high;
    path.moveTo(x1, bottom);
    float x = x1;
    boolean up = true;
    while (x < x2) {
      final float step = Math.min(up ? rise : fall, x2 - x);
      x += step;
      path.lineTo(x, up ? baseline : bottom);
      up = !up;
    }
    g.draw(path);
  }

  /**
   * The colors the renderer knows by name: the sixteen basic colors of HTML and a few more.
   */
  public static final class ColorMap {
    private final Map colors = new HashMap();

    ColorMap() {
      put("black", 0x000000);
      put("silver", 0xc0c0c0);
      put("gray", 0x808080);
      put("grey", 0x808080);
      put("white", 0xffffff);
      put("maroon", 0x800000);
      put("red", 0xff0000);
      put("purple", 0x800080);
      put("fuchsia", 0xff00ff);
      put("green", 0x008000);
      put("lime", 0x00ff00);
      put("olive", 0x808000);
      put("yellow", 0xffff00);
      put("navy", 0x000080);
      put("blue", 0x0000ff);
      put("teal", 0x008080);
      put("aqua", 0x00ffff);
      put("orange", 0xffa500);
    }

    private void put(final String name, final int rgb) {
      colors.put(name, new Color(rgb));
    }

    /**
     * The color of the name, matched without regard to case, or null.
     */
    public Color getColor(final String name) {
      return name != null ? (Color) colors.get(name.toLowerCase(Locale.ENGLISH)) : null;
    }
  }
}
