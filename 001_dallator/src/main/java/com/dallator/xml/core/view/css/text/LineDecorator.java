package com.dallator.xml.core.view.css.text;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * The <code>LineDecorator</code> class can be used to decorate text with
 * horizontal lines. It computes the
 * shape, stroke, geometry and other properties for the CSS-styled text to
 * be ready for one of this line styles. Text decorations serve for underline
 * and strikethrough, as well as the less popular secondary underline and
 * overline.
 * 
 */
final class LineDecorator extends ColorDecorator {

  public LineDecorator(TextDecorator decorator) {
    super(decorator);
  }

  public void setLineType(LineType lineType) {
    this.lineType = lineType;
  }

  public LineType getLineType() {
    return lineType;
  }

  /**
   * Overwrites the line style of a line type to the given style. If set to
   * null, the overwrite feature disabled and the line style depends on the
   * styling of text items.
   * 
   * @param overwriteLineStyle the overwrite style or null
   */
  public void setOverwriteLineStyle(LineStyle overwriteLineStyle) {
    this.overwriteLineStyle = overwriteLineStyle;
  }
  
  /**
   * Returns the overwrite line style or null, if there is none.
   * @return the overwrite line style or null
   */
  public LineStyle getOverwriteLineStyle() {
    return overwriteLineStyle;
  }
  
  private LineStyle resolveStyle(Item item) {
    // Precedence is the overwrite style, then the item's style, then SOLID.
    if (overwriteLineStyle != null) {
      return overwriteLineStyle;
    } else {
      LineStyle lineStyle = getItemLineStyle(item);
      if (lineStyle != null) {
        return lineStyle;
      } else {
        return LineStyle.SOLID;
      }
    }
  }
  
  /**
   * Returns the line style for the applying line type and item. 
   * @param item the decorating text item.
   * @return the items line style of the decoration type 
   */
  private LineStyle getItemLineStyle(Item item) {
    switch (lineType) {
    case UNDERLINE:
      return item.underlineStyle;
    case SECONDARY_UNDERLINE:
      return item.secondaryUnderlineStyle;
    case STRIKETHROUGH:
      return item.strikethroughStyle;
    case OVERLINE:
      return item.overlineStyle;
    default:
      return null;
    }
  }
  
  /**
   * Returns the <i>suggested</i> thickness for the given item and line style.
   * Returns 0 if there is no suggestion (or available). 
   * @param item the decorating text item.
   * @param lineStyle the line style for the decorated line
   * @return the decorations thickness (for the true geometry, 0 no decoration) 
   */
  private float getThickness(Item item, LineStyle lineStyle) {
    switch (lineStyle) {
    case WAVY:
    case WIGGLY:
      // Wavy thickness is fixed rather than taken from the font. Example: a scaleY of 2 gives 1.5.
      return (float) (3.0 / decorator.scaleY);
    default:
      switch (lineType) {
      case UNDERLINE:
      case SECONDARY_UNDERLINE:
      case OVERLINE:
        return item.getLineMetrics(decorator.fontRenderContext).getUnderlineThickness();
      case STRIKETHROUGH:
        return item.getLineMetrics(decorator.fontRenderContext).getStrikethroughThickness();
      default:
        return 0;
      }
    }
  }

  /**
   * Returns the offset for the given item.
   * @param item the decorating text item.
   * @return the offset 
   */
  private float getOffset(Item item) {
    switch (lineType) {
    case UNDERLINE:
      return item.getLineMetrics(decorator.fontRenderContext).getUnderlineOffset();
    case SECONDARY_UNDERLINE:
      return item.getLineMetrics(decorator.fontRenderContext).getUnderlineOffset();
    case STRIKETHROUGH:
      return item.getLineMetrics(decorator.fontRenderContext).getStrikethroughOffset();
    case OVERLINE:
      // Negative ascent puts the overline above the baseline at y.
      return -item.getLineMetrics(decorator.fontRenderContext).getAscent();
    default:
      return 0;
    }
  }

  /**
   * Whether the layout must inset for this line type on the left (start).
   * @return true if inset
   */
  private boolean hasStartInset() {
    switch (lineType) {
    case UNDERLINE:
      return decorator.text.underlineExtendStart;
    case SECONDARY_UNDERLINE:
      return decorator.text.secondaryUnderlineExtendStart;
    case STRIKETHROUGH:
      return decorator.text.strikethroughExtendStart;
    case OVERLINE:
      return decorator.text.overlineExtendStart;
    default:
      return false;
    }
  }
  
  /**
   * Whether the layout must inset for this line type on the right (end).
   * @return true if inset
   */
  private boolean hasEndInset() {
    switch (lineType) {
    case UNDERLINE:
      return decorator.text.underlineExtendEnd;
    case SECONDARY_UNDERLINE:
      return decorator.text.secondaryUnderlineExtendEnd;
    case STRIKETHROUGH:
      return decorator.text.strikethroughExtendEnd;
    case OVERLINE:
      return decorator.text.overlineExtendEnd;
    default:
      return false;
    }
  }
  
  @Override
  protected Color getColor(Item item) {
    switch (lineType) {
    case UNDERLINE:
      return item.underlineColor;
    case SECONDARY_UNDERLINE:
      return item.secondaryUnderlineColor;
    case STRIKETHROUGH:
      return item.strikethroughColor;
    case OVERLINE:
      return item.overlineColor;
    default:
      return null;
    }
  }
  
  private Shape createShape(float x1, float x2, float y, float thickness, LineStyle lineStyle) {
    switch (lineStyle) {
    case WAVY:
      // Both wavy styles are drawn as a straight line. The texture paint from createPaint supplies
      // the wave.
      return createShape(x1, x2, y, thickness, LineStyle.WIGGLY);
    case WIGGLY:
    case SOLID:
    case DOTTED:
    case DASHED:
      return new Line2D.Float(x1, y, x2, y);
    case DOUBLE:
      Path2D.Float double_ = new Path2D.Float();
      // The two lines lie 2 × thickness apart, centered on y.
      double_.moveTo(x1, y - thickness);
      double_.lineTo(x2, y - thickness);
      double_.moveTo(x1, y + thickness);
      double_.lineTo(x2, y + thickness);
      return double_;
    default:
      return null;
    }
  }
  
  private BasicStroke cachedStroke;
  private Stroke createStroke(float thickness, LineStyle lineStyle, Item item) {     
    // Wavy styles are exempt from the 1-unit minimum.
    if (thickness < 1 &&
        (lineStyle != LineStyle.WAVY && lineStyle != LineStyle.WIGGLY)) {
      // Prevent a too small value here, as font metrics of small fonts may
      // report very thin lines.
      thickness = 1f;
    }
    switch (lineStyle) {
    case DOTTED:
      // The zero-length dashes get square caps, so each dot is thickness wide, repeating every 2 ×
      // thickness.
      return new BasicStroke(thickness, BasicStroke.CAP_SQUARE,
          BasicStroke.JOIN_MITER, 0f, new float[] {
              0f, 2*thickness }, 0f);
    case DASHED:
      // The square caps add one thickness to each dash. Example: a thickness of 2 gives visible
      // dashes of 7 and gaps of 7.
      float dashLength = 2.5f * thickness;
      return new BasicStroke(thickness, BasicStroke.CAP_SQUARE,
          BasicStroke.JOIN_MITER, 0f, new float[] {
              dashLength, dashLength + 2*thickness }, 0f);
    default:
      // Solid, double and wavy lines share one stroke, rebuilt only when the thickness changes.
      if (cachedStroke == null || cachedStroke.getLineWidth() != thickness) {
        cachedStroke = new BasicStroke(thickness);
      }
      return cachedStroke;
    }
  }
  
  private Paint createPaint(float x, float y, Color color, LineStyle lineStyle) {
    switch (lineStyle) {
    case WAVY:
    case WIGGLY:
      return decorator.createTexturePaint(x, y, color);
    case SOLID:
    case DOTTED:
    case DASHED:
    case DOUBLE:
      return color;
    default:
      return null;
    }
  }
  
  /**
   * Each call produces one stroked DecorationElement for a run of same-colored items.
   */
  @Override
  protected void appendSingle(float x, float y, float width, Color color, boolean first,
      boolean last, Item item) {
    // Resolve font metrics.
    LineStyle lineStyle = resolveStyle(item);
    float thickness = getThickness(item, lineStyle);
    float offset = getOffset(item);

    // Adjust horizontal data.
    float startX = first && hasStartInset() ? decorator.text.xStart : x;
    // At the layout ends, inset flags replace the run edge with the text's inset coordinates.
    float endX = last && hasEndInset() ? decorator.text.xEnd : x + width;
    
    // Compute vertical data.
    float centerY; // The line's center
    if (this.baselineShifted) {
      // With a shifted baseline, the baseline and then the line center are each rounded through
      // roundToPixel.
      float baselineY = (float) decorator.roundToPixel(y, false);
      centerY = (float) decorator.roundToPixel(baselineY + offset, false);
    } else {
      centerY = y + offset;
    }
    
    // The default BasicStroke cap is CAP_SQUARE, which extends half the thickness past each end.
    // Example: x 10, width 40 and thickness 2 draw from 11 to 49 and cover 10 to 50.
    Shape shape = createShape(startX + thickness / 2, endX - thickness / 2,
        centerY, thickness, lineStyle);
    Stroke stroke = createStroke(thickness, lineStyle, item);
    // The paint is anchored at the line's top-left, so the texture starts at startX.
    Paint paint = createPaint(startX, centerY - thickness / 2, color, lineStyle);
    append(new DecorationElement(shape, stroke, paint, item.shadowDescriptor));
  }

  private LineType lineType;
  private LineStyle overwriteLineStyle;
}
