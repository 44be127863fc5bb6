/*
 * A CSS length as a box uses it: auto, a fixed size in core pixels, or a percentage of a base
 * that is only known at layout time. value keeps the number the type refers to (pixels for a
 * fixed length, the percentage for a percentage), pixel keeps the last resolved pixel size.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

public class LengthProperty {

  static final short AUTO = 0;
  static final short FIXED = 1;
  static final short PERCENTAGE = 2;

  private short type = AUTO;

  /**
   * Pixels for a fixed length, the percentage for a percentage, 0 for auto.
   */
  public float value = 0;

  /**
   * The resolved size in core pixels; set for fixed lengths at once and for percentages by
   * resolve.
   */
  public int pixel = 0;

  public LengthProperty() {
  }

  /**
   * Reads a computed CSS value: lengths are converted to CSS pixels at the given resolution and
   * scaled by factor (CSS to core pixels), percentages are kept, anything else is auto.
   */
  public LengthProperty(final CSSValueImpl cssValue, final int resolution, final float factor) {
    set(cssValue, resolution, factor);
  }

  final void set(final CSSValueImpl cssValue, final int resolution, final float factor) {
    reset();
    if (cssValue == null) {
      return;
    }
    try {
      if (cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
        type = PERCENTAGE;
        value = cssValue.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE);
      } else if (cssValue.isLengthOrPercentage() || cssValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
        type = FIXED;
        value = cssValue.getFloatValue(CSSPrimitiveValue.CSS_PX, resolution) * factor;
        pixel = Math.round(value);
      }
    } catch (DOMException e) {
      reset();
    }
  }

  /**
   * Takes over the value of the other length.
   */
  public void set(final LengthProperty other) {
    type = other.type;
    value = other.value;
    pixel = other.pixel;
  }

  /**
   * The length in pixels in the given base for percentages; auto gives 0.
   */
  public int resolveAbsolute(final int base) {
    return type == PERCENTAGE ? Math.round(base * value / 100f) : type == FIXED ? pixel : 0;
  }

  public void reset() {
    type = AUTO;
    value = 0;
    pixel = 0;
  }

  public boolean isAuto() {
    return type == AUTO;
  }

  public boolean isFixed() {
    return type == FIXED;
  }

  public boolean isPercentage() {
    return type == PERCENTAGE;
  }

  /**
   * Resolves against the base: fixed lengths give their pixels, percentages their share of the
   * base, and auto gives the base itself. The result is kept in pixel.
   */
  public int resolve(final float base) {
    if (type == PERCENTAGE) {
      pixel = Math.round(base * value / 100f);
    } else if (type == AUTO) {
      pixel = Math.round(base);
    }
    return pixel;
  }

  public int getPixel() {
    return pixel;
  }

  public void setPixel(final int pixel) {
    type = FIXED;
    this.pixel = pixel;
    this.value = pixel;
  }

  public int intValue() {
    return pixel;
  }

  public String toString() {
    return isAuto() ? "auto" : isPercentage() ? value + "%" : pixel + "px";
  }
}
