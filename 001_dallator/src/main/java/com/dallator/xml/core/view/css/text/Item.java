package com.dallator.xml.core.view.css.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Representation of a text item. A text item must be of uniform appearance.
 * That is, it may neither contain segments with different fonts, different
 * hyperlink behaviour nor different decorations within for a single item.
 * 
 * <p>The item encapsulates 2 different realms of information:</p>
 * <ul>
 *   <li>Generally not to be modified information from the builder and the
 *       final character layout.</li>
 *   <li>Variable output result, the bounds of the item within the layout.</li>
 * </ul>
 * 
 */
final class Item {
  
  public String       string;
  public Font font;
  public boolean rtl;
  public float boundsX;
  public float boundsY;
  public float boundsWidth;
  public float boundsHeight;
  public Color background;
  public Color foreground;
  public String overlayText;
  public Color underlineColor;                 public LineStyle underlineStyle;
  public Color secondaryUnderlineColor;        public LineStyle secondaryUnderlineStyle;
  public Color strikethroughColor;             public LineStyle strikethroughStyle;
  public Color overlineColor;                  public LineStyle overlineStyle;
  public ShadowDescriptor shadowDescriptor;

  public Item() {
  }

  public LineMetrics getLineMetrics(FontRenderContext frc) {
    // Metrics are computed once, for the first FontRenderContext passed. Later calls return them
    // even for another context, or after string or font change.
    if (lineMetrics == null) {
      lineMetrics = font.getLineMetrics(string, frc);
    }
    return lineMetrics;
  }
  private LineMetrics lineMetrics;
}
