/*
 * The formatter of a text box: the text of a text node, or the generated text of a :before or
 * :after box. prepareText applies white space processing and text-transform and keeps the map
 * from the characters of the shown text to the offsets of the DOM text; the inline formatter of
 * the enclosing block then splits the text into the lines of its TextNode. The formatter paints
 * those lines and turns text indexes into boundaries and points into text indexes.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.marker.MarkerHandler;
import com.dallator.xml.core.view.css.span.SpanConsumer;
import com.dallator.xml.core.view.css.style.StyleRange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class TextFormatter extends BoxFormatter {

  private final TextNode textNode;

  /**
   * domOffsets[i] is the DOM offset of character i of the shown text; the last entry is the
   * offset after the last character.
   */
  private int[] domOffsets = new int[] {0};
  private boolean prepared = false;

  public TextFormatter(final ComputedStyle view) {
    super(view);
    textNode = new TextNode(this);
  }

  public boolean isTextFormatter() {
    return true;
  }

  /**
   * A text box is a leaf: no child boxes and no pseudo-elements of its own are made for it.
   */
  boolean isFormattable() {
    return false;
  }

  public boolean isGeneratedTextFormatter() {
    return view.isGeneratedContent();
  }

  public BoxFormatter cloneFormatter(final ComputedStyle forStyle) {
    forStyle.formatter = new TextFormatter(forStyle);
    return forStyle.formatter;
  }

  /**
   * The text node shown, or null for generated text.
   */
  public Node getNode() {
    return view.isGeneratedContent() ? null : view.getNode();
  }

  public TextNode getTextNode() {
    return textNode;
  }

  /**
   * The shown text; before the first layout it is prepared as if at the start of a line.
   */
  public String getText() {
    if (!prepared) {
      prepareText(true);
    }
    return textNode.getText();
  }

  /**
   * The index of the first character of this box in the text of its node.
   */
  public int getStartIndex() {
    return 0;
  }

  /**
   * With font fallback enabled, text the CSS font cannot show (no glyphs for some characters) is
   * measured and painted in the logical Dialog font of the same style and size, which takes the
   * missing glyphs from other installed fonts.
   */
  Font loadFont() {
    final Font loaded = super.loadFont();
    if (loaded != null && view.context.isFontFallbackEnabled()
        && loaded.canDisplayUpTo(getSourceText()) != -1) {
      final Map attributes = new HashMap(loaded.getAttributes());
      attributes.put(TextAttribute.FAMILY, Font.DIALOG);
      font = new Font(attributes);
      fontAttributes = new HashMap(fontAttributes);
      fontAttributes.put(TextAttribute.FONT, font);
      fontAscent = getFontAscent();
    }
    return font;
  }

  private String getSourceText() {
    if (view.isGeneratedContent()) {
      final String targetText = view.getNode() instanceof Element ? view.getViewRoot().getTargetTextManager()
          .getContentText((Element) view.getNode(), view.getComputedValue("content")) : null;
      return targetText != null ? targetText : FormatterSelector.getGeneratedText(view.getComputedStyle());
    }
    final String value = view.getNode().getNodeValue();
    return value != null ? value : "";
  }

  /**
   * Builds the shown text from the source text. afterSpace tells that the text before this one on
   * the line ends with a space, so a collapsible space at the start is dropped.
   */
  void prepareText(final boolean afterSpace) {
    final String source = getSourceText();
    final short whiteSpace = view.getCSSNumericalStringValue(CSS_WHITE_SPACE);
    final boolean collapse = WhiteSpaceManager.collapses(whiteSpace);
    final boolean keepLineFeeds = WhiteSpaceManager.keepsLineFeeds(whiteSpace);
    final short transform = view.getCSSNumericalStringValue(CSS_TEXT_TRANSFORM);
    final StringBuffer text = new StringBuffer(source.length());
    final int[] offsets = new int[source.length() + 1];
    boolean spaceBefore = afterSpace;
    boolean wordStart = true;
    for (int i = 0, n = source.length(); i < n; i++) {
      char ch = source.charAt(i);
      if (ch == '\n' && keepLineFeeds) {
        offsets[text.length()] = i;
        text.append('\n');
        spaceBefore = true;
        wordStart = true;
        continue;
      }
      if (WhiteSpaceManager.isWS(ch)) {
        if (collapse && spaceBefore) {
          continue;
        }
        ch = collapse || ch != '\t' ? ' ' : '\t';
        spaceBefore = true;
        wordStart = true;
      } else {
        if (transform == CSS_UPPERCASE || transform == CSS_CAPITALIZE && wordStart) {
          ch = Character.toUpperCase(ch);
        } else if (transform == CSS_LOWERCASE) {
          ch = Character.toLowerCase(ch);
        }
        spaceBefore = false;
        wordStart = false;
      }
      offsets[text.length()] = i;
      text.append(ch);
    }
    offsets[text.length()] = source.length();
    domOffsets = new int[text.length() + 1];
    System.arraycopy(offsets, 0, domOffsets, 0, domOffsets.length);
    textNode.setText(text.toString());
    prepared = true;
  }

  /**
   * Whether lines may break inside this text.
   */
  final boolean wraps() {
    final short whiteSpace = view.getCSSNumericalStringValue(CSS_WHITE_SPACE);
    return whiteSpace != CSS_NOWRAP && whiteSpace != CSS_PRE;
  }

  final double measure(final String s) {
    return s.length() > 0 ? getStringWidthDouble(s) : 0;
  }

  /**
   * The shift of the baseline that vertical-align sub and super of this box and its inline
   * ancestors ask for, positive downwards.
   */
  final int getBaselineShift() {
    int shift = 0;
    for (BoxView box = view; box instanceof InlineBoxView; box = box.getParent()) {
      final short align = ((ComputedStyle) box).getCSSNumericalStringValue(CSS_VERTICAL_ALIGN);
      if (align == CSS_SUB) {
        shift += getFontHeight() / 4;
      } else if (align == CSS_SUPER) {
        shift -= getFontAscent() / 3;
      }
    }
    return shift;
  }

  /**
   * The width of the widest word and of the whole text.
   */
  final int[] measureText() {
    final String text = getText();
    int widest = 0;
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == ' ' || text.charAt(i) == '\n') {
        if (i > start) {
          widest = Math.max(widest, getStringWidth(text.substring(start, i)));
        }
        start = i + 1;
      }
    }
    return new int[] {widest, getStringWidth(text.replace('\n', ' '))};
  }

  void measureChildren(final int[] out, final int width, final int option) {
    final int[] widths = measureText();
    out[0] = widths[0];
    out[1] = getFontHeight();
    out[2] = widths[1];
  }

  /**
   * Laid out on its own, the text takes one line; in inline content the lines come from the
   * inline formatter.
   */
  public void layout(final int availWidth, final int deltaHeights) {
    if (!textNode.hasLines()) {
      prepareText(true);
    }
    final Rectangle bounds = textNode.hasLines() ? textNode.getAbsoluteBounds() : null;
    contentBounds.width = bounds != null ? bounds.width : getStringWidth(getText());
    contentBounds.height = bounds != null ? bounds.height : getFontHeight();
  }

  public Color getTextColor() {
    return determineTextColor();
  }

  // ------------------------------------------------------------------ offsets

  /**
   * The DOM offset of the character at index of the shown text.
   */
  public int toDomOffset(final int index) {
    return domOffsets[Math.max(0, Math.min(index, domOffsets.length - 1))];
  }

  /**
   * The index in the shown text of the character at the DOM offset.
   */
  public int toTextPosition(final int domOffset) {
    int index = 0;
    while (index < domOffsets.length - 1 && domOffsets[index] < domOffset) {
      index++;
    }
    return index;
  }

  public int mapOffset(final int domOffset) {
    return toTextPosition(domOffset);
  }

  // ------------------------------------------------------------------ boundaries

  final BoxViewBoundary createBoundary(final int index) {
    return createBoundary(index, null);
  }

  /**
   * The boundary before the character at index of the shown text.
   */
  public BoxViewBoundary getTextBoundary(final int index) {
    return createBoundary(index, null);
  }

  /**
   * The boundary before the character at index of the shown text, on the given line if it holds
   * the index, else on the first line that does.
   */
  final BoxViewBoundary createBoundary(final int index, final TextLine preferred) {
    TextLine line = preferred != null && preferred.containsIndex(index) ? preferred : null;
    for (TextLine candidate = textNode.getFirstLine(); line == null && candidate != null; candidate = candidate.next) {
      if (candidate.containsIndex(index) && (index < candidate.end || candidate.next == null
                                             || candidate.next.start > index)) {
        line = candidate;
      }
    }
    if (line == null) {
      line = textNode.getLastLine();
    }
    final Node container;
    final int offset;
    if (view.isGeneratedContent()) {
      final Node element = view.getNode();
      container = element;
      offset = view.isDOMAfterGeneratedContent() ? BoundaryPoint.getMaxOffset(element) : 0;
    } else {
      container = view.getNode();
      offset = toDomOffset(index);
    }
    view.computeAbsolutePosition();
    if (line == null) {
      final Rectangle content = view.getContent();
      return new BoxViewBoundary(container, offset, view, new Point(content.x, content.y), getFontAscent(),
                                 getFontDescent());
    }
    final LineBox lineBox = line.getLineBox();
    final BoxViewBoundary boundary = new BoxViewBoundary(container, offset, view,
        new Point(line.getCaretX(index), lineBox.getAbsPosY1()), lineBox.baseline, lineBox.height - lineBox.baseline);
    if (index == line.end && line.next != null) {
      boundary.setAffinity(BoxViewBoundary.AFFINITY_BACKWARD);
    }
    return boundary;
  }

  /**
   * The boundary in this text nearest to the point.
   */
  Boundary findBoundary(final int x, final int y) {
    TextLine best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (TextLine line = textNode.getFirstLine(); line != null; line = line.next) {
      final int distance = line.getLineBox().verticalDistance(y);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = line;
      }
    }
    return best != null ? createBoundary(best.hitTest(x), best) : createBoundary(0);
  }

  // ------------------------------------------------------------------ painting

  public void paint(final Graphics2D g) {
    for (TextLine line = textNode.getFirstLine(); line != null; line = line.next) {
      if (line.end == line.start) {
        // an empty line (a text emptied by a deletion) paints nothing
        continue;
      }
      line.renderer.clearLayoutString();
      paintStyleRanges(g, line);
      annotateMarkers(line);
      line.paint(g);
    }
  }

  /**
   * Fills the background of the parts of the line that the style ranges of the view root cover,
   * such as the selection, and applies their annotators to those parts.
   */
  private void paintStyleRanges(final Graphics2D g, final TextLine line) {
    final List styleRanges = view.context.styleRanges;
    for (int i = 0; i < styleRanges.size(); i++) {
      final StyleRange styleRange = (StyleRange) styleRanges.get(i);
      final Range[] ranges = styleRange.getRanges();
      if (ranges == null) {
        continue;
      }
      final Color background = styleRange.getBackground(view);
      final Annotator annotator = styleRange.getTextAnnotator(view);
      if (background == null && annotator == null) {
        continue;
      }
      final Rectangle bounds = line.getAbsoluteBounds();
      line.renderer.addRanges(new SpanConsumer() {
        public void addSpan(final AttributedString text, final int start, final int end) {
          if (background != null) {
            final int left = line.getCaretX(line.start + start);
            final int right = line.getCaretX(line.start + end);
            g.setColor(background);
            g.fillRect(Math.min(left, right), bounds.y, Math.abs(right - left), bounds.height);
          }
          if (annotator != null) {
            annotator.annotate(text, start, end);
          }
        }

        public void addAll(final AttributedString text) {
          if (background != null) {
            g.setColor(background);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
          }
          if (annotator != null) {
            annotator.annotate(text);
          }
        }
      }, ranges);
    }
  }

  /**
   * Applies the annotators of the marker handlers, such as the wiggly line of misspelled words,
   * to the marked parts of the line.
   */
  private void annotateMarkers(final TextLine line) {
    final Node node = getNode();
    if (node == null) {
      return;
    }
    final List handlers = view.context.getMarkerListener().getHandlers();
    for (int i = 0; i < handlers.size(); i++) {
      final MarkerHandler handler = (MarkerHandler) handlers.get(i);
      final MarkerData[] markers = handler.getMarkerData(node);
      if (markers == null) {
        continue;
      }
      final Annotator annotator = handler.getAnnotator();
      for (int j = 0; j < markers.length; j++) {
        final int start = Math.max(line.start, toTextPosition(markers[j].getStartOffset()));
        final int end = Math.min(line.end, toTextPosition(markers[j].getStartOffset() + markers[j].getLength()));
        if (start < end) {
          line.renderer.addSpan(new SpanConsumer() {
            public void addSpan(final AttributedString text, final int begin, final int finish) {
              annotator.annotate(text, begin, finish);
            }

            public void addAll(final AttributedString text) {
              annotator.annotate(text);
            }
          }, start - line.start, end - line.start);
        }
      }
    }
  }
}
