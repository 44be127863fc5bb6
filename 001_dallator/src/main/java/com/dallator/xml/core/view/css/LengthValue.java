/*
 * An absolute length of a style value in CSS pixels, as replaced elements take their intrinsic
 * sizes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;

import org.w3c.dom.css.CSSPrimitiveValue;

public class LengthValue {

  private int pixels = -1;

  /**
   * Takes the length of the value at the CSS pixel resolution; factor is the ratio of core to
   * CSS pixels and does not change the CSS pixel value kept here.
   */
  public void setFrom(final CSSValueImpl value, final int resolution, final float factor) {
    pixels = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PX, resolution));
  }

  /**
   * The length in CSS pixels, -1 before it is set.
   */
  public int getPixels() {
    return pixels;
  }
}
