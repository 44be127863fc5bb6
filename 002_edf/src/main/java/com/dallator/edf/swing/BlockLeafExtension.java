/*
 * Draws indentation markers for a ruler as small gradient-filled five-sided shapes outlined in
 * dark grey, with white highlight lines. One helper draws a marker whose body sits above a tip at
 * the given point, one draws a marker whose body sits below it, and one draws a bar box under a
 * point. The nested FirstLineIndentionMarker keeps an indentation value and draws its marker on
 * the graphics it was built with whenever that value changes. The paint callback itself draws
 * nothing.
 */
package com.dallator.edf.swing;

import com.dallator.edf.caret.Caret;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;

public class BlockLeafExtension extends RulerExtension {

  private Caret caret;

  public BlockLeafExtension(Caret caret) {
    this.caret = caret;
  }

  public void paintExtension(Graphics2D g) {
  }

  /**
   * The shape spans x-5 to x+5 and runs from y-10 down to the tip at y. The gradient runs across
   * those 10 pixels from left to right. The white polyline then traces the left slant, left side
   * and top edge, which gives a raised look.
   */
  public void drawFirstLineIndentionMarker(Graphics2D g, int x, int y) {
    // draws 2 cornered indention marker with top angle centered at x, y

    // prepare outer shape
    int[] xPoints = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
    int[] yPoints = new int[]{y - 10, y - 10, y - 5, y, y - 5, y - 10};
    Polygon indentionMarker = new Polygon(xPoints, yPoints, 6);
    g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
    g.fillPolygon(indentionMarker);
    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(indentionMarker);

    // draw indention marker
    g.setColor(Color.WHITE);
    g.drawPolyline(new int[]{x, x - 4, x - 4, x - 4, x - 4, x + 4}, new int[]{y - 1, y - 5, y - 5, y - 9, y - 9, y - 9}, 6);

  }

  /**
   * This mirrors the first-line marker: the body runs from the tip at y down to y+10. Its white
   * highlight covers only the left slant and the left side.
   */
  private void drawBottomIndentionMarker(Graphics2D g, int x, int y) {
    // draws 2 cornered indention marker with bottom angle centered at x, y

    // prepare outer shape
    int[] xPoints = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
    int[] yPoints = new int[]{y + 10, y + 10, y + 5, y, y + 5, y + 10};
    Polygon indentionMarker = new Polygon(xPoints, yPoints, 6);
    g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
    g.fillPolygon(indentionMarker);
    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(indentionMarker);

    // draw indention marker
    g.setColor(Color.WHITE);
    g.drawPolyline(new int[]{x - 1, x - 4, x - 4, x - 4}, new int[]{y + 2, y + 5, y + 5, y + 9}, 4);
  }

  /**
   * The box fills 10×6 pixels from y+10 to y+16. The gradient ends at y+20, below the box, so only
   * its lighter upper part shows. White top and left edges are drawn before the dark outline.
   */
  private void drawIndentionBar(Graphics2D g, int x, int y) {
    // draw main box
    g.setPaint(new GradientPaint(0, y + 10, Color.LIGHT_GRAY, 0, y + 20, Color.GRAY));
    g.fillRect(x - 5, y + 10, 10, 6);
    g.setColor(Color.WHITE);
    g.drawLine(x - 4, y + 11, x + 4, y + 11);
    g.drawLine(x - 4, y + 11, x - 4, y + 16);
    g.setColor(Color.DARK_GRAY);
    g.drawRect(x - 5, y + 10, 10, 6);
  }

  /**
   * This repeats the first-line marker drawing, but uses the Graphics2D captured at construction
   * instead of a parameter.
   */
  private class FirstLineIndentionMarker {

    private int indentionValue = 0;
    private Graphics2D graphics;

    public FirstLineIndentionMarker(Graphics2D g) {
      this.graphics = g;
    }

    private void drawIndentionMarker(int x, int y) {
      Graphics2D g = this.graphics;
      // draws 2 cornered indention marker with top angle centered at x, y

      // prepare outer shape
      int[] xPoints = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
      int[] yPoints = new int[]{y - 10, y - 10, y - 5, y, y - 5, y - 10};
      Polygon indentionMarker = new Polygon(xPoints, yPoints, 6);
      g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
      g.fillPolygon(indentionMarker);
      g.setColor(Color.DARK_GRAY);
      g.drawPolygon(indentionMarker);

      // draw indention marker
      g.setColor(Color.WHITE);
      int[] xPoints2 = new int[]{x, x - 4, x - 4, x - 4, x - 4, x + 4};
      int[] yPoints2 = new int[]{y - 1, y - 5, y - 5, y - 9, y - 9, y - 9};
      g.drawPolyline(xPoints2, yPoints2, 6);
    }

    /**
     * Redraws only on a change, so setting the current value again paints nothing. The value is
     * used directly as the pixel x of the tip, and y is half the ruler height: with a 20-pixel
     * ruler the tip is at y = 10 and the body reaches up to y = 0.
     */
    public void setIndentionValue(int indentionValue) {
      if (indentionValue != this.indentionValue) {
        this.indentionValue = indentionValue;
        drawIndentionMarker(this.indentionValue, getRuler().getHeight() / 2);
      }
    }

    public int getIndentionValue() {
      return this.indentionValue;
    }

  }

}
