package com.dallator.canvas.impl2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import org.w3c.dom.DOMException;

/**
 * Represents an abstract gradient paint. The color stops are kept as pairs of
 * offset and color.
 *
 */
class GradientPaintBase implements ColorStopSink {

  // --- Members --------------------------------------------------------------
  
  private final CanvasContext context;
  private ArrayList<ColorStop> stops;
  
  private final AffineTransform transform = new AffineTransform();
  private Paint paint;
  
  // --- Constructor ----------------------------------------------------------
  
  public GradientPaintBase(final CanvasContext context) {
    this.context = context;
  }
  
  // --- ColorStopSink -------------------------------------------------------
  
  @Override
  public final void addStop(double offset, String colorValue) {
    // "If offset is less than 0 or greater than 1, then throw an
    // IndexSizeError exception and ignore the call."
    if (offset < 0 || offset > 1 || Double.isInfinite(offset) || Double.isNaN(offset)) {
      throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalid color stop offset");
    }

    // "Let color be the result of using the color parsing algorithm to extract
    // a color from the string represented by the second argument."
    final Color color = context.parseColor(colorValue);

    // "If color is an error, then throw a SyntaxError exception and ignore the
    // addColorStop() call entirely."
    if (color == null) {
      throw new DOMException(DOMException.SYNTAX_ERR, "Invalid color stop color");
    }

    // add a new color stop to the gradient
    if (stops == null) {
      // The list is created on the first stop, so getStops() returns null until a stop has been
      // added.
      stops = new ArrayList<>();
    }

    stops.add(new ColorStop(offset, color));
    
    // invalidate any precomputed paint information
    paint = null;
  }

  // --- Methods --------------------------------------------------------------

  final ArrayList<ColorStop> getStops() {
    return stops;
  }

  final Paint getPaint(final AffineTransform transform) {
    // The cached paint is rebuilt when stops change or when the transform differs. The transform
    // is copied into a field, so later changes by the caller to the passed object are not seen.
    if (paint == null || !this.transform.equals(transform)) {
      paint = createPaint(transform);
      this.transform.setTransform(transform);
    }
    
    return paint;
  }

  /**
   * Subclasses supply the concrete paint; this base version returns null.
   */
  protected Paint createPaint(final AffineTransform transform) {
    return null;
  }

}
