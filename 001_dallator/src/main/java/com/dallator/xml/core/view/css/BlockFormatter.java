/*
 * Lays out block-level children: they are stacked from top to bottom in the full available
 * width, with adjoining vertical margins of siblings collapsed. Floats are taken out of the flow
 * and put at the left or right edge at the height they stand at; absolutely positioned children
 * are laid out at their static position. In paged media a child that does not fit on the
 * current page is moved to the next page, see ContainerUtils.
 */
package com.dallator.xml.core.view.css;

public class BlockFormatter extends BoxFormatter {

  public BlockFormatter(final ComputedStyle view) {
    super(view);
  }

  public boolean isBlockFormatter() {
    return true;
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new BlockFormatter(forStyle);
    return forStyle.formatter;
  }

  public void layout(final int availWidth, final int availHeight) {
    int y = 0;
    int previousMarginBottom = 0;
    boolean first = true;
    int floatBottom = 0;
    int leftFloats = 0;
    int rightFloats = 0;
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ComputedStyle box = (ComputedStyle) child;
      if (!box.isDisplayed() || box.formatter == null) {
        box.layout(0, y, availWidth, availHeight);
        continue;
      }
      if (box.isAbsolutePositioned()) {
        box.layout(0, y, availWidth, availHeight);
        continue;
      }
      if (box.isFloating()) {
        box.layout(0, y, availWidth, availHeight);
        if (box.getFloatType(false) == 3) {
          rightFloats += box.getMarginBoxWidth();
          box.position.x = availWidth - rightFloats + box.margin.left.pixel;
        } else {
          box.position.x = leftFloats + box.margin.left.pixel;
          leftFloats += box.getMarginBoxWidth();
        }
        floatBottom = Math.max(floatBottom, box.position.y - box.margin.top.pixel + box.getMarginBoxHeight());
        continue;
      }
      box.resolveEdges(availWidth);
      if (ContainerUtils.hasBreakBefore(box) && ContainerUtils.hasPrecedingContent(box)) {
        // the box and the rest of the children go to the next page
        ContainerUtils.splitBefore(box, (short) 1);
        break;
      }
      final int collapse = first ? 0 : Math.min(previousMarginBottom, box.margin.top.pixel);
      box.layout(0, y - collapse, availWidth, availHeight);
      if (ContainerUtils.requiresBreakCheck(view, box) && ContainerUtils.hasPrecedingContent(box)) {
        ContainerUtils.splitBefore(box, (short) 1);
        break;
      }
      y = y - collapse + box.getMarginBoxHeight();
      previousMarginBottom = box.margin.bottom.pixel;
      first = false;
      if (y >= floatBottom) {
        leftFloats = 0;
        rightFloats = 0;
      }
    }
    contentBounds.width = availWidth;
    contentBounds.height = Math.max(y, floatBottom);
  }

  /**
   * The widest minimum and preferred width of the children; the height is the sum of the
   * children's heights.
   */
  void measureChildren(final int[] out, final int width, final int option) {
    int min = 0;
    int max = 0;
    int sum = 0;
    final int[] sizes = new int[3];
    for (BoxView child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      final ComputedStyle box = (ComputedStyle) child;
      if (box.isAbsolutePositioned()) {
        continue;
      }
      box.measure(sizes, width, option);
      min = Math.max(min, sizes[0]);
      max = Math.max(max, sizes[2]);
      sum += sizes[1];
    }
    out[0] = min;
    out[1] = sum;
    out[2] = max;
  }
}
