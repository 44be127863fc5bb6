/*
 * Keeps a text layout's items in visual order and reports their combined extent.
 */
package com.dallator.xml.core.view.css.text;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

final class Layout {

  private final TextToolkit toolkit;
  final ArrayList<Item> items = new ArrayList<Item>();

  public Layout(TextToolkit layoutEngine) {
    toolkit = layoutEngine;
  }
  
  /**
   * Reverses each maximal run of consecutive right-to-left items in place and leaves left-to-right
   * items where they are, so L R1 R2 L R3 becomes L R2 R1 L R3.
   */
  public void reverseRTLSequences() {
    final int S = items.size();
    for (int i = 0; i < S;) {
      if (items.get(i).rtl) {
        int jMax = i + 1;
        while (jMax < S && items.get(jMax).rtl) {
          jMax++;
        }
        Collections.reverse(items.subList(i, jMax));
        i = jMax;
      }
      else {
        i++;
      }
    }
  }
  
  /**
   * Returns a rectangle whose size is the max height, total width of items.
   * @return the item extent
   */
  public Rectangle2D getBounds() {
    // Width is the sum of the item widths and height is the largest item height; the rectangle's
    // origin stays at zero.
    Rectangle2D.Double rect = new Rectangle2D.Double();
    for (int i = 0, imax = items.size(); i < imax; i++) {
      Item item = items.get(i);
      if (item.boundsHeight > rect.height) {
        rect.height = item.boundsHeight;
      }
      rect.width += item.boundsWidth;
    }
    return rect;
  }
}
