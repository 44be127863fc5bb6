package com.dallator.xml.core.view.css.text;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.font.FontRenderContext;
import java.text.AttributedCharacterIterator;

/**
 * The {@link Text} holds all informations required to comute a efficient layout for rending such as
 * the text itself, the {@link FontRenderContext}, positions and decoration extents. Simply create a
 * new {@link Text} instance with a {@link TextToolkit} and set all te attributes you need. The
 * changes will take effect not until you ask for a {@link Layout} or a {@link Paintable}.
 *
 */
public final class Text implements Paintable {

  /**
   * Both caches are derived from the attributes below. They are built on demand and dropped
   * together by invalidate().
   */
  private final TextToolkit textToolkit;
  private Layout layout;
  private Paintable[] paintables;

  /**
   * These fields are package-private so the renderer and decorators can read them directly.
   * Writing them directly skips invalidate() and leaves stale caches, so change them only through
   * the setters.
   */
  AttributedCharacterIterator string;
  FontRenderContext fontRenderContext;
  float x;
  float y;
  boolean charPositioning;
  /**
   * NaN marks an unset border. For yStart and yEnd, RectangleDecorator then derives the top and
   * height from the font's ascent, descent and leading.
   */
  float xStart = Float.NaN;
  float xEnd = Float.NaN;
  float yStart = Float.NaN;
  float yEnd = Float.NaN;
  /**
   * Each decoration kind has its own start and end pair. The background pair is read by both
   * BackgroundDecorator and OverlayDecorator, so the overlay always extends exactly as the
   * background does.
   */
  boolean backgroundExtendStart;
  boolean backgroundExtendEnd;
  boolean underlineExtendStart;
  boolean underlineExtendEnd;
  boolean secondaryUnderlineExtendStart;
  boolean secondaryUnderlineExtendEnd;
  boolean strikethroughExtendStart;
  boolean strikethroughExtendEnd;
  boolean overlineExtendStart;
  boolean overlineExtendEnd;

  /**
   * Creates a new {@link Text} with a new empty attributes set.
   *
   * @param textToolkit
   *          the text toolkit which will be used to create the layout when required
   */
  Text(TextToolkit textToolkit) {
    // The constructor is package-private, so instances come from the toolkit, whose renderer and
    // decorator later build the layout and paintables.
    this.textToolkit = textToolkit;
  }

  /**
   * Sets the complete attributed-string to render.
   *
   * @param string
   *          the attributed-string to render.
   * @see #getString()
   */
  public void setString(AttributedCharacterIterator string) {
    // The iterator is stored by reference. The caches are dropped only when the new value is not
    // objectEquals to the current one.
    if (!SystemToolkit.objectEquals(string, this.string)) {
      this.string = string;
      invalidate();
    }
  }

  /**
   * Returns the complete attributed-string which belongs to the text.
   *
   * @return this text's attributed-string
   * @see #setString(AttributedCharacterIterator)
   */
  public AttributedCharacterIterator getString() {
    return string;
  }

  /**
   * Sets the horizontal render start-position of the text.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param x
   *          the horizontal render start-position
   * @see #getX()
   */
  public void setX(float x) {
    // Because NaN never equals itself, passing NaN here counts as a change on every call and drops
    // both caches.
    if (x != this.x) {
      this.x = x;
      invalidate();
    }
  }

  /**
   * Returns the horizontal render start-position of the text.
   *
   * @return this text's horizontal render start-position
   * @see #setX(float)
   */
  public float getX() {
    return x;
  }

  /**
   * Sets the vertical render start-position of the text.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param y
   *          the vertical render start-position
   * @see #getY()
   */
  public void setY(float y) {
    if (y != this.y) {
      this.y = y;
      invalidate();
    }
  }

  /**
   * Returns the vertical render start-position of the text.
   *
   * @return this text's vertical render start-position
   * @see #setY(float)
   */
  public float getY() {
    return y;
  }

  /**
   * Sets the font-context this text will be rendered in.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param fontRenderContext
   *          the render context to use
   * @see #getFontRenderContext()
   */
  public void setFontRenderContext(FontRenderContext fontRenderContext) {
    if (!SystemToolkit.objectEquals(fontRenderContext, this.fontRenderContext)) {
      this.fontRenderContext = fontRenderContext;
      invalidate();
    }
  }

  /**
   * Returns the fontRenderContext used to render this text.
   *
   * @return this text's font-context
   * @see #setFontRenderContext(FontRenderContext)
   */
  public FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  /**
   * Marks this text to be rendered character-positioned or natural.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param charPositioning
   *          mark char-positioned
   * @see #getCharPositioning()
   */
  public void setCharPositioning(boolean charPositioning) {
    if (charPositioning != this.charPositioning) {
      this.charPositioning = charPositioning;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text will be rendered character-positioned and otherwise
   * naturally.
   *
   * @return <code>true</code> if this text is marked as char-positionend
   * @see #setCharPositioning(boolean)
   */
  public boolean getCharPositioning() {
    return charPositioning;
  }

  /**
   * Sets the left-border of the background- and decoration-rectangles.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param xStart
   *          the left-border of the rectangle
   * @see #getXStart()
   */
  public void setXStart(float xStart) {
    // Comparing with != means a NaN argument always counts as a change, so setting NaN over NaN
    // still drops both caches.
    if (xStart != this.xStart) {
      this.xStart = xStart;
      invalidate();
    }
  }

  /**
   * Returns the left-border of the background- and decoration-rectangles.
   *
   * @return this text's left-border of the rectangle
   * @see #setXStart(float)
   */
  public float getXStart() {
    return xStart;
  }

  /**
   * Sets the right-border of the background- and decoration-rectangles.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param xEnd
   *          the right-border of the rectangle
   * @see #getXEnd()
   */
  public void setXEnd(float xEnd) {
    // The same NaN rule applies here. RectangleDecorator uses xEnd as the right edge of the last
    // item when that decoration's extend-end flag is set.
    if (xEnd != this.xEnd) {
      this.xEnd = xEnd;
      invalidate();
    }
  }

  /**
   * Returns the right-border of the background- and decoration-rectangles.
   *
   * @return this text's right-border of the rectangle
   * @see #setXEnd(float)
   */
  public float getXEnd() {
    return xEnd;
  }

  /**
   * Sets the top-border of the background- and decoration-rectangles. Set this attribute to
   * <code>Float.NaN</code> to use the text's font metrics instead.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param yStart
   *          the top-border of the rectangle
   * @see #getYStart()
   */
  public void setYStart(float yStart) {
    // An explicit yStart replaces the baseline-minus-ascent top, and NaN restores the metric-based
    // top. A NaN argument always invalidates.
    if (yStart != this.yStart) {
      this.yStart = yStart;
      invalidate();
    }
  }

  /**
   * Returns the top-border of the background- and decoration-rectangles.
   *
   * @return this text's top-border of the rectangle
   * @see #setYStart(float)
   */
  public float getYStart() {
    return yStart;
  }

  /**
   * Sets the bottom-border of the background- and decoration-rectangles. Set this attribute to
   * <code>Float.NaN</code> to use the text's font metrics instead.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param yEnd
   *          the bottom-border of the rectangle
   * @see #getYEnd()
   */
  public void setYEnd(float yEnd) {
    // An explicit yEnd makes the rectangle height yEnd - top + 1, so yEnd is the last covered row:
    // top 10 and yEnd 19 give height 10.
    if (yEnd != this.yEnd) {
      this.yEnd = yEnd;
      invalidate();
    }
  }

  /**
   * Returns the bottom-border of the background- and decoration-rectangles.
   *
   * @return this text's bottom-border of the rectangle
   * @see #setYEnd(float)
   */
  public float getYEnd() {
    return yEnd;
  }

  /**
   * Marks this text's beginning background as extended. The extension goes as far as the
   * left-border set by {@link #setXStart(float)}.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param backgroundExtendStart
   *          <code>true</code> for extended start
   * @see #getBackgroundExtendStart()
   */
  public void setBackgroundExtendStart(boolean backgroundExtendStart) {
    // When this flag is set, the left edge of the last run becomes xStart, so xStart must hold a
    // real value; a NaN there passes into the rectangle.
    if (backgroundExtendStart != this.backgroundExtendStart) {
      this.backgroundExtendStart = backgroundExtendStart;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's beginning background will be extended.
   *
   * @return <code>true</code> if this text's beginning background is extended
   * @see #setBackgroundExtendStart(boolean)
   */
  public boolean getBackgroundExtendStart() {
    return backgroundExtendStart;
  }

  /**
   * Marks this text's end background as extended. The extension goes as far as the right-border
   * set by {@link #setXEnd(float)}.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param backgroundExtendEnd
   *          <code>true</code> for extended end
   * @see #getBackgroundExtendEnd()
   */
  public void setBackgroundExtendEnd(boolean backgroundExtendEnd) {
    // When this flag is set, the last item's right edge becomes xEnd, so xEnd must hold a real
    // value.
    if (backgroundExtendEnd != this.backgroundExtendEnd) {
      this.backgroundExtendEnd = backgroundExtendEnd;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's end background will be extended.
   *
   * @return <code>true</code> if this text's end background is extended
   * @see #setBackgroundExtendEnd(boolean)
   */
  public boolean getBackgroundExtendEnd() {
    return backgroundExtendEnd;
  }

  /**
   * Marks this text's single-underline beginning as extended. The extension goes as far as the
   * start-position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param underlineExtendStart
   *          <code>true</code> for extended beginning
   * @see #getUnderlineExtendStart()
   */
  public void setUnderlineExtendStart(boolean underlineExtendStart) {
    // As with every setter, only a real change drops the cached layout and paintables; setting the
    // current value again keeps them.
    if (underlineExtendStart != this.underlineExtendStart) {
      this.underlineExtendStart = underlineExtendStart;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's single-underline beginning will be extended.
   *
   * @return <code>true</code> if this text's single-underline beginning is extended
   * @see #setUnderlineExtendStart(boolean)
   */
  public boolean getUnderlineExtendStart() {
    return underlineExtendStart;
  }

  /**
   * Marks this text's single-underline end as extended. The extension goes as far as the end
   * position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param underlineExtendEnd
   *          <code>true</code> for extended end
   * @see #getUnderlineExtendEnd()
   */
  public void setUnderlineExtendEnd(boolean underlineExtendEnd) {
    if (underlineExtendEnd != this.underlineExtendEnd) {
      this.underlineExtendEnd = underlineExtendEnd;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's single-underline end will be extended.
   *
   * @return <code>true</code> if this text's single-underline end is extended
   * @see #setUnderlineExtendEnd(boolean)
   */
  public boolean getUnderlineExtendEnd() {
    return underlineExtendEnd;
  }

  /**
   * Marks this text's secondary-underline beginning as extended. The extension goes as far as the
   * start-position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param secondaryUnderlineExtendStart
   *          <code>true</code> for extended beginning
   * @see #getSecondaryUnderlineExtendStart()
   */
  public void setSecondaryUnderlineExtendStart(boolean secondaryUnderlineExtendStart) {
    if (secondaryUnderlineExtendStart != this.secondaryUnderlineExtendStart) {
      this.secondaryUnderlineExtendStart = secondaryUnderlineExtendStart;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's secondary-underline beginning will be extended.
   *
   * @return <code>true</code> if this text's secondary-underline beginning is extended
   * @see #setSecondaryUnderlineExtendStart(boolean)
   */
  public boolean getSecondaryUnderlineExtendStart() {
    return secondaryUnderlineExtendStart;
  }

  /**
   * Marks this text's secondary-underline end as extended. The extension goes as far as the end
   * position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param secondaryUnderlineExtendEnd
   *          <code>true</code> for extended end
   * @see #getSecondaryUnderlineExtendEnd()
   */
  public void setSecondaryUnderlineExtendEnd(boolean secondaryUnderlineExtendEnd) {
    if (secondaryUnderlineExtendEnd != this.secondaryUnderlineExtendEnd) {
      this.secondaryUnderlineExtendEnd = secondaryUnderlineExtendEnd;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's secondary-underline end will be extended.
   *
   * @return <code>true</code> if this text's secondary-underline end is extended
   * @see #setSecondaryUnderlineExtendEnd(boolean)
   */
  public boolean getSecondaryUnderlineExtendEnd() {
    return secondaryUnderlineExtendEnd;
  }

  /**
   * Marks this text's strikethrough beginning as extended. The extension goes as far as the
   * start-position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param strikethroughExtendStart
   *          <code>true</code> for extended beginning
   * @see #getStrikethroughExtendStart()
   */
  public void setStrikethroughExtendStart(boolean strikethroughExtendStart) {
    if (strikethroughExtendStart != this.strikethroughExtendStart) {
      this.strikethroughExtendStart = strikethroughExtendStart;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's strikethrough beginning will be extended.
   *
   * @return <code>true</code> if this text's strikethrough beginning is extended
   * @see #setStrikethroughExtendStart(boolean)
   */
  public boolean getStrikethroughExtendStart() {
    return strikethroughExtendStart;
  }

  /**
   * Marks this text's strikethrough end as extended. The extension goes as far as the end position
   * of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param strikethroughExtendEnd
   *          <code>true</code> for extended end
   * @see #getStrikethroughExtendEnd()
   */
  public void setStrikethroughExtendEnd(boolean strikethroughExtendEnd) {
    if (strikethroughExtendEnd != this.strikethroughExtendEnd) {
      this.strikethroughExtendEnd = strikethroughExtendEnd;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's strikethrough end will be extended.
   *
   * @return <code>true</code> if this text's strikethrough end is extended
   * @see #setStrikethroughExtendEnd(boolean)
   */
  public boolean getStrikethroughExtendEnd() {
    return strikethroughExtendEnd;
  }

  /**
   * Marks this text's overline beginning as extended. The extension goes as far as the start
   * position of the rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param overlineExtendStart
   *          <code>true</code> for extended beginning
   * @see #getOverlineExtendStart()
   */
  public void setOverlineExtendStart(boolean overlineExtendStart) {
    if (overlineExtendStart != this.overlineExtendStart) {
      this.overlineExtendStart = overlineExtendStart;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's overline beginning will be extended.
   *
   * @return <code>true</code> if this text's overline beginning is extended
   * @see #setOverlineExtendStart(boolean)
   */
  public boolean getOverlineExtendStart() {
    return overlineExtendStart;
  }

  /**
   * Marks this text's overline end as extended. The extension goes as far as the end position of the
   * rectangle itself.
   * <p>
   * Changing this attribute will enforce a new layout calculation.
   *
   * @param overlineExtendEnd
   *          <code>true</code> for extended end
   * @see #getOverlineExtendEnd()
   */
  public void setOverlineExtendEnd(boolean overlineExtendEnd) {
    if (overlineExtendEnd != this.overlineExtendEnd) {
      this.overlineExtendEnd = overlineExtendEnd;
      invalidate();
    }
  }

  /**
   * Returns <code>true</code> if this text's overline end will be extended.
   *
   * @return <code>true</code> if this text's overline end is extended
   * @see #setOverlineExtendEnd(boolean)
   */
  public boolean getOverlineExtendEnd() {
    return overlineExtendEnd;
  }

  /**
   * Layout and paintables are cleared together so that neither outlives an attribute change. The
   * next toLayout() or paint() rebuilds them.
   */
  private void invalidate() {
    layout = null;
    paintables = null;
  }

  /**
   * Creates a {@link Layout} object which can be used to retrieve metrics and get information about
   * the text's horizontal layout. If this object does already exists and not changes have occurred
   * therefore, then the existing layout will be returned.
   *
   * @return the layout for this text
   */
  public Layout toLayout() {
    // The layout is built once and the same instance is returned until a setter reports a change.
    if (layout == null) {
      layout = textToolkit.renderer.createLayout(this);
    }
    return layout;
  }

  /**
   * Paints this text using the {@link Graphics} object passed
   */
  @Override
  public void paint(Graphics graphics) {
    // If createPaintables returns null, the cache stays empty, nothing is painted, and creation is
    // retried on the next paint.
    if (paintables == null) {
      paintables = textToolkit.decorator.createPaintables(this);
    }
    if (paintables != null) {
      for (int i = 0; i < paintables.length; i++) {
        // Paintables are painted in array order, so later entries draw over earlier ones.
        paintables[i].paint(graphics);
      }
    }
  }

}
