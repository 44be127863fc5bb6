package com.dallator.xml.core.view.css.text;

import com.dallator.util.SystemToolkit;

import java.awt.Color;

/**
 * An abstract decorator that appends paintable items for a range of text.
 */
abstract class ColorDecorator {
  final TextDecorator decorator;
  
  public ColorDecorator(TextDecorator decorator) {
    this.decorator = decorator;
  }
  
  /**
   * Whether or not 'text-shadow' is applied to the following text elements.
   * @param shadow true to engage to text-shadow expansion.
   */
  public void setShadow(boolean shadow) {
    this.shadow = shadow;
  }
  
  /**
   * Whether or not text-shadow is currently applied
   * @return true if text-shadow is active
   */
  public boolean getShadow() {
    return shadow;
  }

  /**
   * Returns the color that should be used by the item or null if the decorator
   * does not apply to this item. The method is abstract so that subclasses can
   * decide whether background or foreground colors should be used (if at all).
   * @param item the item responsible for painting
   * @return the color to be used for that item within this decoration layer
   */
  protected abstract Color getColor(Item item);
  
  /**
   * Creates a representation of this decoration for a single text item. This is
   * called by the implementation of the {@link #append(float, float)} method
   * for a series of text items (or at least one) which have this aspect in
   * common: The decoration is visually constant within the span of adjacent
   * items. Thus, it can be applied to all of them at once.
   * 
   * <p>The <tt>width</tt> parameter is the overall width of that text item
   * span.</p>
   * 
   * <p>The <tt>color</tt> passed to this method
   * reflects the color for that item.</p> 
   * 
   * <p>The <tt>first</tt> and <tt>last</tt> parameters signify whether the text
   * item is the first or last in the layout. The item passed <i>within</i> is
   * the actual item itself, realizing that span being decorated.</p>
   * 
   * @param x the x location of the span
   * @param y the y location of the span
   * @param width the exact width of that text item span
   * @param color the color for that span which is always non-null
   * @param first whether or not it is the first item within the layout
   * @param last whether or not it is the last item within the layout
   * @param item the item that is being decorated
   */
  protected abstract void appendSingle(float x, float y, float width,
      Color color, boolean first, boolean last, Item item);
  
  /**
   * Appends the decoration.
   * 
   * <p>Adjacent items with the same color (and, with text-shadow active,
   * the same shadow descriptor) are appended as one span.</p>
   * 
   * @param x the x location in coordinate space local to the layout
   * @param y the y location in coordinate space local to the layout
   */
  public void append(float x, float y) {
    // The layout must hold at least one item, or get(0) throws.
    Layout layout = decorator.layout;
    int items = layout.items.size();
    Item item = layout.items.get(0);
    float width = item.boundsWidth;
    for (int i = 1; i < items; i++) {
      Item next = layout.items.get(i);
      Color colorA = getColor(item);
      Color colorB = getColor(next);
      // Adjacent items merge into one run when their colors are equal and, with shadow on, they
      // share the same shadow descriptor instance. Example: red 10, red 20 and blue 5 give a red
      // run 30 wide, then blue at x + 30.
      if (!SystemToolkit.objectEquals(colorB, colorA)
          || shadow && item.shadowDescriptor != next.shadowDescriptor) {
        // A run without a color appends nothing, but x still advances past it.
        if (colorA != null) {
          // first and last are tested on the run's first item, so a merged run counts as last only
          // if that item is the final one.
          appendSingle(x, y, width, colorA, item == layout.items.get(0),
              item == layout.items.get(items - 1), item);
        }
        x += width;
        item = next;
        width = item.boundsWidth;
      } else {
        width += next.boundsWidth;
      }
    }
    Color color = getColor(item);
    if (color != null) {
      // The remaining run always ends the layout, so last is true.
      appendSingle(x, y, width, color, item == layout.items.get(0), true, item);
    }
  }
  
  /**
   * Appends the given paintable to the decorators paintables list(s).
   * <p>If the text-shadow feature is disabled, or if the given 
   * paintable has no ShadowDescriptor, it will be put into the regular
   * paintables list. Otherwise, it will be added to the shadow paintables
   * list instead.</p>
   * @param paintable the item to be added depending on state and decorator
   */
  protected void append(ShadowPaintable paintable) {
    // Routing depends on the shadow flag at the time of the call.
    if (shadow && paintable.getShadowDescriptor() != null) {
      decorator.shadowPaintables.add(paintable);
    } else {
      decorator.paintables.add(paintable);
    }
  }
  
  private boolean shadow;
  /**
   * LineDecorator reads this to snap the line position to pixels.
   */
  boolean baselineShifted;
}
