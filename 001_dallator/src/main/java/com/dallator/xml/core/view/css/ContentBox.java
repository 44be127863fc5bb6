/*
 * The inline box of a text node, of generated text, or of an inline replaced element: the leaves
 * that hold the characters and objects the caret moves over. A text box keeps its text in a
 * TextNode, which the inline formatter of the enclosing block splits into lines.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ContentBox extends InlineBoxView {

  /**
   * The single content fragment of a generated-content box, cached by the formatter selector.
   */
  CSSValueImpl contentValue;

  public ContentBox(final Node node, final BoxView parent, final PseudoClassCombination pseudoElement) {
    super(node, parent, pseudoElement);
  }

  /**
   * The content value a generated-content box shows, or null.
   */
  public CSSValueImpl getContentSource() {
    return contentValue;
  }

  public BoxViewBoundary getFirstBoundary() {
    return getStartBoundary();
  }

  public BoxViewBoundary getLastBoundary() {
    return getEndBoundary();
  }

  /**
   * How the range covers this box: 0 not at all, 1 the whole box with the range reaching beyond
   * both ends, 2 the whole box exactly, 3 a part with both ends inside, 4 from the range start to
   * the end of the box, 5 from the start of the box to the range end.
   */
  short clipRange(final Range range) {
    final Node source = getNodeOrAnonymousNode();
    if (source == null || range == null) {
      return 0;
    }
    final Node container;
    final int startOffset;
    final int endOffset;
    if (source.getNodeType() == Node.TEXT_NODE || source.getNodeType() == Node.CDATA_SECTION_NODE) {
      container = source;
      startOffset = 0;
      endOffset = BoundaryPoint.getMaxOffset(source);
    } else {
      container = source.getParentNode();
      if (container == null) {
        return 0;
      }
      startOffset = indexInParent(source);
      endOffset = startOffset + 1;
    }
    final int startVsBoxEnd = BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(),
                                                                  container, endOffset);
    final int endVsBoxStart = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(),
                                                                  container, startOffset);
    if (startVsBoxEnd >= 0 || endVsBoxStart <= 0) {
      return 0;
    }
    final int startVsBoxStart = BoundaryPoint.compareBoundaryPoints(range.getStartContainer(), range.getStartOffset(),
                                                                    container, startOffset);
    final int endVsBoxEnd = BoundaryPoint.compareBoundaryPoints(range.getEndContainer(), range.getEndOffset(),
                                                                container, endOffset);
    if (startVsBoxStart <= 0 && endVsBoxEnd >= 0) {
      return (short) (startVsBoxStart == 0 && endVsBoxEnd == 0 ? 2 : 1);
    }
    if (startVsBoxStart > 0 && endVsBoxEnd < 0) {
      return 3;
    }
    return (short) (startVsBoxStart > 0 ? 4 : 5);
  }
}
