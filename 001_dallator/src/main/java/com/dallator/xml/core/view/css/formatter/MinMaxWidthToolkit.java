/*
 * Width measurements of a box for editor tools (table resizing): the minimum width (widest
 * unbreakable content), the height at the available width and the maximum width (no line
 * breaks), all including the box's edges and margins.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ComputedStyle;

public final class MinMaxWidthToolkit {

  private MinMaxWidthToolkit() {
  }

  /**
   * Fills widths[0] with the minimum width, widths[1] with the height and widths[2] with the
   * maximum width of the table box, each only when its flag is set.
   */
  public static void computeTableMinWrappedMinMaxWidth(final BoxView table, final int[] widths,
      final boolean minimum, final boolean height, final boolean maximum, final int availableWidth) {
    if (!(table instanceof ComputedStyle)) {
      widths[0] = widths[1] = widths[2] = 0;
      return;
    }
    final int option = (minimum ? 1 : 0) | (height ? 2 : 0) | (maximum ? 4 : 0);
    ((ComputedStyle) table).measure(widths, availableWidth, option);
  }
}
