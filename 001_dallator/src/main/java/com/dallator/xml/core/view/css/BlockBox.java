/*
 * A block-level box: blocks, list items, tables, table captions and the anonymous blocks that
 * wrap runs of inline content. Block boxes are stacked by the block formatter of their parent.
 * A block may float up as a bubble (-ro-bubble); the view root then moves it down by its bubble
 * level so that bubbles do not overlap.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.ViewException;

import org.w3c.dom.Node;

public class BlockBox extends ComputedStyle {

  final BubbleData bubbleData = new BubbleData();

  public BlockBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  /**
   * An anonymous block, wrapping inline content or table parts of the parent.
   */
  public BlockBox(final BoxView parent) {
    super(parent);
  }

  public short getBoxViewType() {
    return BLOCK_BOX_VIEW_TYPE;
  }

  public boolean isBoxView() {
    return true;
  }

  public boolean isBlockBoxView() {
    return true;
  }

  public boolean isTableCaption() {
    return displayValue == CSS_TABLE_CAPTION;
  }

  /**
   * A caption that the table formatter created itself rather than one of the document.
   */
  final boolean isAnonymousTableCaption() {
    return isAnonymous() && isTableCaption();
  }

  final boolean isTable() {
    return formatter != null && formatter.isTableFormatter();
  }

  /**
   * The table child of a box that holds a table with its anonymous captions, or null.
   */
  static BlockBox firstTableBox(final BoxView box) {
    if (box != null && box.isAnonymous()) {
      for (BoxView child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof BlockBox && ((BlockBox) child).isTable()) {
          return (BlockBox) child;
        }
      }
    }
    return null;
  }

  static BlockBox lastTableBox(final BoxView box) {
    if (box != null && box.isAnonymous()) {
      for (BoxView child = box.getLastChild(); child != null; child = child.getPreviousSibling()) {
        if (child instanceof BlockBox && ((BlockBox) child).isTable()) {
          return (BlockBox) child;
        }
      }
    }
    return null;
  }

  final BlockBox nextTableBox() {
    for (BoxView sibling = getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
      if (sibling instanceof BlockBox && ((BlockBox) sibling).isTable()) {
        return (BlockBox) sibling;
      }
    }
    return null;
  }

  final BlockBox previousTableBox() {
    for (BoxView sibling = getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      if (sibling instanceof BlockBox && ((BlockBox) sibling).isTable()) {
        return (BlockBox) sibling;
      }
    }
    return null;
  }

  /**
   * Brings the children of this block into the shape its formatter lays out: anonymous blocks
   * around inline runs, anonymous table parts around stray table children.
   */
  void layoutBlock() {
    if (formatter != null && !isGeneratedContent()) {
      try {
        formatter.layoutFormatter();
      } catch (ViewException e) {
        logException(e);
      }
    }
  }

  void layout(final int x, final int y, final int availWidth, final int availHeight) {
    super.layout(x, y + bubbleData.bubbleLevel, availWidth, availHeight);
  }

  /**
   * A new bubble level moves the box, so its parent has to place it again.
   */
  void onBubbleLevelChanged() {
    markForRepaint();
    if (parent != null && !parent.isViewRoot() && parent.getLayoutState() < NEED_LAYOUT) {
      context.recordLayoutState(parent, NEED_LAYOUT);
    }
  }

  final class BubbleData {
    /**
     * How far the bubble is moved down to clear the bubble above it.
     */
    int bubbleLevel = 0;

    /**
     * @return true if the level changed
     */
    boolean setBubbleLevel(final int level) {
      if (level == bubbleLevel) {
        return false;
      }
      bubbleLevel = level;
      onBubbleLevelChanged();
      return true;
    }
  }
}
