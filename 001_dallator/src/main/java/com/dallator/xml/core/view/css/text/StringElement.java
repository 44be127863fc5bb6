package com.dallator.xml.core.view.css.text;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.text.AttributedCharacterIterator;

/**
 * A {@link StringElement} element can be painted using text string,
 * glyphs or an attributed string.
 */
public class StringElement implements ShadowPaintable {

  /**
   * Each constructor sets exactly one of text, attributedString and glyphVector; font is set only
   * together with text.
   */
  final float x;

  final float y;

  final Font font;

  final Paint paint;

  final String text;

  final AttributedCharacterIterator attributedString;

  final GlyphVector glyphVector;

  final float boundsLeft;

  final float boundsTop;

  final float boundsWidth;

  final float boundsHeight;

  final ShadowDescriptor shadowDescriptor;

  /**
   * Creates a new {@link StringElement} with string instead of glyphs or
   * attributed string.
   *
   * @param x the horizontal location
   * @param y the vertical location
   * @param text the text
   * @param font the font
   * @param paint the paint
   * @param boundsLeft the left of the bounds relative to x
   * @param boundsTop the top of the bounds relative to y
   * @param boundsWidth the width of the bounds
   * @param boundsHeight the height of the bounds
   * @param shadowDescriptor the shadow descriptor
   */
  public StringElement(float x, float y,
                       String text,
                       Font font,
                       Paint paint,
                       float boundsLeft, float boundsTop,
                       float boundsWidth, float boundsHeight,
                       ShadowDescriptor shadowDescriptor) {
    this.x = x;
    this.y = y;
    this.text = text;
    this.font = font;
    this.paint = paint;
    this.attributedString = null;
    this.glyphVector = null;
    this.boundsLeft = boundsLeft;
    this.boundsTop = boundsTop;
    this.boundsWidth = boundsWidth;
    this.boundsHeight = boundsHeight;
    this.shadowDescriptor = shadowDescriptor;
  }

  /**
   * Creates a new {@link StringElement} with attributed string instead
   * of glyphs or a simple string.
   *
   * @param x the horizontal location
   * @param y the vertical location
   * @param attributedString the attributed text
   * @param paint the paint
   * @param boundsLeft the left of the bounds relative to x
   * @param boundsTop the top of the bounds relative to y
   * @param boundsWidth the width of the bounds
   * @param boundsHeight the height of the bounds
   * @param shadowDescriptor the shadow descriptor
   */
  public StringElement(float x, float y,
                       AttributedCharacterIterator attributedString,
                       Paint paint,
                       float boundsLeft, float boundsTop,
                       float boundsWidth, float boundsHeight,
                       ShadowDescriptor shadowDescriptor) {
    this.x = x;
    this.y = y;
    this.attributedString = attributedString;
    this.paint = paint;
    this.font = null;
    this.text = null;
    this.glyphVector = null;
    this.boundsLeft = boundsLeft;
    this.boundsTop = boundsTop;
    this.boundsWidth = boundsWidth;
    this.boundsHeight = boundsHeight;
    this.shadowDescriptor = shadowDescriptor;
  }

  /**
   * Creates a new {@link StringElement} with glyphs instead of string
   * or attributed string.
   *
   * @param x the horizontal location
   * @param y the vertical location
   * @param glyphVector the rendered glyphs
   * @param paint the paint
   * @param boundsLeft the left of the bounds relative to x
   * @param boundsTop the top of the bounds relative to y
   * @param boundsWidth the width of the bounds
   * @param boundsHeight the height of the bounds
   * @param shadowDescriptor the shadow descriptor
   */
  public StringElement(float x, float y,
                       GlyphVector glyphVector,
                       Paint paint,
                       float boundsLeft, float boundsTop,
                       float boundsWidth, float boundsHeight,
                       ShadowDescriptor shadowDescriptor) {
    this.x = x;
    this.y = y;
    this.glyphVector = glyphVector;
    this.paint = paint;
    this.text = null;
    this.font = null;
    this.attributedString = null;
    this.boundsLeft = boundsLeft;
    this.boundsTop = boundsTop;
    this.boundsWidth = boundsWidth;
    this.boundsHeight = boundsHeight;
    this.shadowDescriptor = shadowDescriptor;
  }

  /**
   * Bounds are in absolute coordinates: x 100, boundsLeft -2 and boundsWidth 50 give X1 98 and X2
   * 148. Shadow offsets are not included.
   */
  @Override
  public float getBoundsX1() {
    return x + boundsLeft;
  }

  @Override
  public float getBoundsY1() {
    return y + boundsTop;
  }

  @Override
  public float getBoundsX2() {
    return x + boundsLeft + boundsWidth;
  }

  @Override
  public float getBoundsY2() {
    return y + boundsTop + boundsHeight;
  }

  @Override
  public ShadowDescriptor getShadowDescriptor() {
    return shadowDescriptor;
  }

  @Override
  public void paint(Graphics g) {
    // Normal painting is the shadow path with zero offsets and this element's own paint.
    paint(g, 0, 0, paint);
  }

  @Override
  public void paint(Graphics g, float shadowOffsetX, float shadowOffsetY, Paint paint) {
    Graphics2D g2d = (Graphics2D) g;
    Object oldAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

    // Antialiasing is switched off for the draw and the previous hint is restored afterwards. The
    // paint and font set here remain on the graphics.
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_OFF);
    g2d.setPaint(paint);

    // The checks run in the order the constructors fill the fields; if all three are null, nothing
    // is drawn.
    if (text != null) {
      g2d.setFont(font);
      // Only the plain string needs a font, because attributed strings and glyph vectors carry
      // their own.
      g2d.drawString(text, x + shadowOffsetX, y + shadowOffsetY);
    } else if (attributedString != null) {
      g2d.drawString(attributedString, x + shadowOffsetX, y + shadowOffsetY);
    } else if (glyphVector != null) {
      g2d.drawGlyphVector(glyphVector, x + shadowOffsetX, y + shadowOffsetY);
    }

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
  }

}
