package com.dallator.xml.core.view.css.text;

import com.dallator.util.SystemToolkit;

import java.awt.Color;

/**
 * The {@link ShadowDescriptor} contains all information required to apply a shadow
 * to a {@link ShadowPaintable}.
 */
public final class ShadowDescriptor {

  private final int offsetX;

  private final int offsetY;

  private final int blur;

  private final Color color;

  /**
   * Creates a new {@link ShadowDescriptor} with the given relative horizontal and
   * vertical offset, blur radius and color.
   *
   * @param offsetX the relative horizontal offset of the shadow
   * @param offsetY the relative vertical offset of the shadow
   * @param blur the blur radius of the shadow
   * @param color the color of the shadow
   * @throws IllegalArgumentException when the blur value was negative
   */
  public ShadowDescriptor(int offsetX, int offsetY, int blur, Color color) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    // Only blur is checked. Offsets may be negative, and color may be null, which hashCode skips.
    if (blur < 0) {
      throw new IllegalArgumentException("blur may not be negative");
    }
    this.blur = blur;
    this.color = color;
  }

  /**
   * Returns the relative horizontal offset of the shadow.
   *
   * @return the relative horizontal offset
   */
  public int getOffsetX() {
    return offsetX;
  }

  /**
   * Returns the relative vertical offset of the shadow.
   *
   * @return the relative vertical offset
   */
  public int getOffsetY() {
    return offsetY;
  }

  /**
   * Returns the blur radius of the shadow.
   *
   * @return the blur radius
   */
  public int getBlur() {
    return blur;
  }

  /**
   * Returns the color of the shadow.
   *
   * @return the color
   */
  public Color getColor() {
    return color;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof ShadowDescriptor) {
      ShadowDescriptor shadowDescriptor = (ShadowDescriptor) obj;
      return shadowDescriptor.offsetX == offsetX
          && shadowDescriptor.offsetY == offsetY
          && shadowDescriptor.blur == blur
          && SystemToolkit.objectEquals(shadowDescriptor.color, color);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Because ^ binds loosest, this is (offset terms) XOR (0xff shifted by 8 * (blur % 4) bits),
    // so blur 1 and blur 5 share a mask. Overflow wraps, and equal descriptors still hash alike
    // because equals compares the same fields.
    int hash = ((offsetX + 5) * 5953 * 65537) + (offsetY + 5) * 5953 ^ 0x0ff << ((blur % 4) * 8);
    if (color != null) {
      hash ^= color.hashCode();
    }
    return hash;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getSimpleName());
    sb.append("[offsetX=");
    sb.append(offsetX);
    sb.append(",offsetY=");
    sb.append(offsetY);
    sb.append(",blur=");
    sb.append(blur);
    sb.append(",color=");
    sb.append(color);
    sb.append("]");
    return sb.toString();
  }
}
