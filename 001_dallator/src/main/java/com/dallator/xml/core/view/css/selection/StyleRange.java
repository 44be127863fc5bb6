/*
 * A style range whose ranges come from a range list and whose colors and annotator the
 * subclass gives per box. Boxes the ranges cover get the background color behind their text and
 * the annotator on it; replaced elements and empty blocks get the overlay color over them.
 */
package com.dallator.xml.core.view.css.selection;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class StyleRange extends com.dallator.xml.core.view.css.style.StyleRange {

  /**
   * The relations getOverlayRelations gives by default: boxes covered as a whole get the overlay.
   */
  private static final short[] DEFAULT_OVERLAY_RELATIONS = new short[] {1};

  private RangeList rangeList;

  public void setStyleRanges(final RangeList list) {
    rangeList = list;
    repaint();
  }

  public final RangeList getStyleRanges() {
    return rangeList;
  }

  public Range[] getRanges() {
    if (rangeList == null) {
      return null;
    }
    final Range[] ranges = new Range[rangeList.getSize()];
    for (int i = 0; i < ranges.length; i++) {
      ranges[i] = rangeList.getRange(i);
    }
    return ranges;
  }

  /**
   * The color of the covered text of the node; the base class keeps the text's own color, the
   * annotator colors the text.
   */
  public Color getColor(final BoxViewNode node) {
    return null;
  }

  public abstract Color getBackgroundColor(BoxViewNode node);

  public abstract Annotator getAnnotator(BoxViewNode node);

  public Color getBackground(final BoxView box) {
    return getBackgroundColor(box);
  }

  public Annotator getTextAnnotator(final BoxView box) {
    return getAnnotator(box);
  }

  /**
   * The color painted over covered replaced elements and empty blocks, by default the background
   * color.
   */
  protected Color getOverlayColor(final BoxView boxView) {
    return getBackgroundColor(boxView);
  }

  /**
   * The range relations (see getRangeRelation) for which the overlay is painted.
   */
  protected short[] getOverlayRelations(final BoxView boxView) {
    return DEFAULT_OVERLAY_RELATIONS;
  }

  /**
   * The overlay color of the box when its relation to the ranges asks for one, or null.
   */
  public final Color getOverlay(final BoxView boxView) {
    final short relation = getRangeRelation(boxView);
    final short[] relations = getOverlayRelations(boxView);
    for (int i = 0; i < relations.length; i++) {
      if (relations[i] == relation) {
        return getOverlayColor(boxView);
      }
    }
    return null;
  }

  /**
   * How the ranges meet the content of the box: 0 not at all, 1 they cover part or all of it.
   */
  public short getRangeRelation(final BoxView boxView) {
    return findRanges(boxView).isEmpty() ? (short) 0 : (short) 1;
  }

  /**
   * The ranges that meet the content of the box.
   */
  final List findRanges(final BoxView boxView) {
    final List result = new ArrayList();
    final Node node = boxView.getNodeOrAnonymousNode();
    if (rangeList == null || node == null || node.getParentNode() == null) {
      return result;
    }
    final Node parent = node.getParentNode();
    int index = 0;
    for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
      index++;
    }
    for (int i = 0; i < rangeList.getSize(); i++) {
      final Range range = rangeList.getRange(i);
      if (range != null
          && BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(), parent, index + 1) < 0
          && BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(), parent, index) > 0) {
        result.add(range);
      }
    }
    return result;
  }
}
