/*
 * Paints editing markers for a paragraph box: a paragraph symbol after its last inline text, and a
 * wrap symbol at each forced "br" break inside it. update() recomputes this state.
 * collectBreakNodes walks the box subtree in document order to gather the forced breaks.
 * layoutMarker finds the last inline text or replaced content and works out the marker's position,
 * font, colour and clip area. paint() draws from those fields only when the component shows
 * markers, so it depends on update having run first. Colours come from a change-tracking annotator
 * if one matches, then from the text colour, then from the view's override colour or black.
 */
package com.dallator.edf;

import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.changes.ChangeListStyleRange;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.text.TextDescriptor;
import com.dallator.xml.core.view.css.text.TextFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;

public class ParagraphEditor extends BoxViewEditor {

  /**
   * Used when the box has no font (size 20 as given) or its font cannot show the symbol; in the
   * latter case it is derived with the box font's style and size.
   */
  private static final Font fallbackFont = new Font("Serif", Font.PLAIN, 20);

  private static String paragraphSymbol = StringToolkit.STRING_PARAGRAPH_SYMBOL;
  private static String forwardWrapSymbol = StringToolkit.createString(0x21b2);
  private static String reverseWrapSymbol = StringToolkit.createString(0x21b3);

  /**
   * Stays false after an early return in layoutMarker, and is false when the owner box has a next
   * twin.
   */
  private boolean showTrailingMarker;
  private int markerX;
  private int markerY;
  private AttributedString markerText;
  private boolean rightToLeft;
  private Rectangle clipArea;
  /**
   * Forced-break boxes in document order; the list is created on the first break found and is
   * later only cleared, never reset to null.
   */
  private ArrayList breakNodes;

  public ParagraphEditor(InputHandler inputHandler, BoxView boxView) {

    super(boxView, inputHandler);
  }

  @Override
  public void init() {

    super.init();
  }

  @Override
  public void update() {

    super.update();

    updateMarkers();
  }

  @Override
  public void release() {

    clipArea = null;

    super.release();
  }

  private void updateMarkers() {

    collectBreakNodes();
    layoutMarker();
  }

  private void layoutMarker() {

    BoxView ownerBoxView = getBoxView();
    // Reset first so that every early return below leaves the trailing marker hidden.
    showTrailingMarker = false;

    InlineBoxView lastInlineBoxView = findLastInlineText(ownerBoxView);
    if (lastInlineBoxView == null) {
      return;
    }
    Rectangle contentRectangle = null;
    int baseline = 0;

    // A box split over several lines is placed by its last fragment, so the marker follows the
    // final line rather than the whole box's rectangle.
    if (lastInlineBoxView.isInline() && lastInlineBoxView.isLineSplitted()) {
      InlineBoxViewFragment fragment = lastInlineBoxView.getLastInlineBoxViewFragment();
      contentRectangle = fragment.getMarginRectangle();
      baseline = fragment.getBaseline();
    }
    else {
      contentRectangle = lastInlineBoxView.getMarginRectangle();
      baseline = lastInlineBoxView.getBaseline();
    }
    if (contentRectangle == null) {
      return;
    }
    Font font = fontForText(lastInlineBoxView, paragraphSymbol);

    markerText = new AttributedString(paragraphSymbol);
    markerText.addAttribute(TextAttribute.FONT, font);
    applyForeground(markerText, lastInlineBoxView, true);

    rightToLeft = isRightToLeft(ownerBoxView);

    // Example with x=100, width=40 and a symbol 12 wide: right-to-left gives 100-1-12=87,
    // left-to-right gives 141. For a zero-width nbsp the offset is 41, moving these to 128 and
    // 100.
    if (rightToLeft) {
      markerX = contentRectangle.x - 1 - stringWidth(font, ownerBoxView, paragraphSymbol) + zeroWidthOffset(lastInlineBoxView, contentRectangle);
    }
    else {
      markerX = contentRectangle.x + contentRectangle.width + 1 - zeroWidthOffset(lastInlineBoxView, contentRectangle);
    }
    // leave room for the line break symbol painted at a trailing forced break
    if (isForcedBreak(lastInlineBoxView)) {
      // Example: a left-to-right wrap symbol 10 wide moves the paragraph marker 10 further right,
      // so the two symbols do not overlap.
      String symbol = rightToLeft ? reverseWrapSymbol: forwardWrapSymbol;
      Font symbolFont = fontForText(lastInlineBoxView, symbol);
      if (rightToLeft) {
        markerX -= stringWidth(symbolFont, ownerBoxView, symbol);
      }
      else {
        markerX += stringWidth(symbolFont, ownerBoxView, symbol);
      }
    }
    // The baseline is an offset inside the rectangle, so it is added to the top edge to get the y
    // where text is drawn.
    markerY = contentRectangle.y + baseline;

    // Inside a table cell or caption, the trailing marker is clipped to that ancestor's padding
    // rectangle so it cannot paint outside the cell.
    BoxViewNode tableAncestor = findTableAncestor(getBoxView());
    if (tableAncestor != null) {
      clipArea = ((BoxView)tableAncestor).getPaddingRectangle();
    }
    else {
      clipArea = null;
    }
    showTrailingMarker = !getBoxView().hasNextTwin();
  }

  private Font fontOf(BoxView boxView) {

    if (boxView != null) {
      return boxView.getFont();
    }
    else {
      return null;
    }
  }

  /**
   * canDisplayUpTo returns -1 only when every character of the text can be shown, so any other
   * value switches to the fallback font.
   */
  private Font fontForText(BoxView boxView, String text) {

    Font font = fontOf(boxView);

    if (font != null) {
      if (font.canDisplayUpTo(text) == -1) {
        return font;
      }
      else {
        return fallbackFont.deriveFont(font.getStyle(), font.getSize2D());
      }
    }
    else {
      return fallbackFont;
    }
  }

  /**
   * An annotator colour takes precedence over text colour; boxes that are neither annotated nor
   * text fall through to the override colour, or black.
   */
  private void applyForeground(AttributedString attributedString, InlineBoxView inlineBoxView, boolean searchFormattingContextChanges) {

    if (inlineBoxView != null) {
      Annotator annotator = findAnnotator(inlineBoxView, searchFormattingContextChanges);
      if (annotator != null) {
        annotator.annotate(attributedString);
        return;
      }
      if (inlineBoxView.isContentText()) {
        attributedString.addAttribute(TextAttribute.FOREGROUND, inlineBoxView.getTextData().determineTextColor());
        return;
      }
    }
    Color color = getComponent().getViewRoot().getOverrideColor();
    color = color != null ? color: Color.BLACK;
    attributedString.addAttribute(TextAttribute.FOREGROUND, color);
  }

  /**
   * Returns null if change-list styling, the change toolkit, a non-empty change list or the
   * collector is missing. Otherwise it collects changes at a boundary and maps them to the style
   * range's annotator.
   */
  private Annotator findAnnotator(InlineBoxView inlineBoxView, boolean searchFormattingContextChanges) {

    ChangeListStyleRange changeListStyleRange = getComponent().getChangeListStyleRange();
    ChangeToolkit changeToolkit = getComponent().getEditorKit().getChangeToolkit();

    if (changeListStyleRange == null || changeToolkit == null) {
      return null;
    }
    ChangeList changeList = changeListStyleRange.getChangeList();
    if (changeList == null || !changeList.hasContent()) {
      return null;
    }
    BoundaryContainer boundaryContainer = null;

    Node node = null;

    // For the paragraph marker the boundary is the tail of the formatting-context node; for a
    // break symbol it spans the break's own node.
    if (searchFormattingContextChanges) {
      BoxView inlineFormattingContext = inlineBoxView.getInlineFormattingContext();
      if (inlineFormattingContext != null) {
        node = inlineFormattingContext.getNodeOrAnonymousNode();
        if (node != null) {
          boundaryContainer = new BoundaryContainer();
          boundaryContainer.selectNodeTail(node);
        }
      }
    }
    else {
      node = inlineBoxView.getNodeOrAnonymousNode();
      if (node != null) {
        boundaryContainer = new BoundaryContainer(node);
      }
    }
    ChangeCollector changeCollector = changeToolkit.getChangeCollector();
    if (changeCollector != null) {
      Collection changes = changeCollector.collect(boundaryContainer, false, null);
      if (changes != null) {
        return changeListStyleRange.getAnnotatorByChange(changeListStyleRange.getChangeByChangeList((List) changes));
      }
    }
    return null;
  }

  private boolean isRightToLeft(BoxView boxView) {

    if (boxView != null) {
      return !boxView.isLeftToRightDirection();
    }
    else {
      return false;
    }
  }

  /**
   * For a zero-width nbsp text box this returns width+1, which cancels the +width+1 used for
   * left-to-right placement, so the marker starts at the box's x.
   */
  private int zeroWidthOffset(InlineBoxView inlineBoxView, Rectangle boxRectangle) {

    if (inlineBoxView != null) {
      if ((inlineBoxView.isContentText() || inlineBoxView.isContentGeneratedText())
          && inlineBoxView.isZeroWidthNbsp()) {
        return boxRectangle.width + 1;
      }
    }
    return 0;
  }

  /**
   * Reverse walk: from the last child it visits each node, then goes into its last child, or else
   * to its previous sibling. It climbs parents until one has a previous sibling, and stops on
   * returning to the owner box.
   */
  private InlineBoxView findLastInlineText(BoxView ownerBoxView) {

    if (ownerBoxView != null) {
      BoxViewNode node = ownerBoxView.getLastChild();
      // reverse depth-first walk over the subtree of the owner box
      while (node != null && node != ownerBoxView) {
        // Only inline boxes in normal flow whose content is text or replaced-element content
        // qualify; the first match found is returned.
        if (node.isInline() && node.isNormalFlow()) {
          if (node.isContentText() || node.isContentReplacedElementContent()) {
            return (InlineBoxView) node;
          }
        }
        if (node.hasChildren()) {
          node = node.getLastChild();
        }
        else {
          if (node.getPreviousSibling() != null) {
            node = node.getPreviousSibling();
          }
          else {
            node = node.getParent();
            while (node != null && node != ownerBoxView) {
              if (node.getPreviousSibling() != null) {
                node = node.getPreviousSibling();
                break;
              }
              else {
                node = node.getParent();
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * The owner box itself is checked first, then each parent up to the root.
   */
  private BoxViewNode findTableAncestor(BoxView ownerBoxView) {

    if (ownerBoxView != null) {
      BoxViewNode boxViewNode = ownerBoxView;
      while (boxViewNode != null) {
        if (boxViewNode.isTableCell() || boxViewNode.isTableCaption()) {
          return boxViewNode;
        }
        boxViewNode = boxViewNode.getParent();
      }
    }
    return null;
  }

  /**
   * Forward pre-order walk mirroring findLastInlineText; it stops when climbing returns to the
   * owner box, so only descendants are collected.
   */
  private void collectBreakNodes() {

    if (breakNodes != null) {
      breakNodes.clear();
    }

    BoxView ownerBoxView = getBoxView();
    BoxViewNode node = ownerBoxView.getFirstChild();

    while (node != null && node != ownerBoxView) {
      if (isForcedBreak(node)) {
        if (breakNodes == null) {
          breakNodes = new ArrayList();
        }
        breakNodes.add(node);
      }
      if (node.hasChildren()) {
        node = node.getFirstChild();
      }
      else {
        if (node.getNextSibling() != null) {
          node = node.getNextSibling();
        }
        else {
          node = node.getParent();
          while (node != null && node != ownerBoxView) {
            if (node.getNextSibling() != null) {
              node = node.getNextSibling();
              break;
            }
            else {
              node = node.getParent();
            }
          }
        }
      }
    }
  }

  @Override
  public void paint(Graphics2D graphics) {

    super.paint(graphics);

    // When markers are turned off, only the base painting is done.
    if (!getInputHandler().getComponent().getShowMarkers()) {
      return;
    }
    TextFactory textFactory = getComponent().getViewRoot().getTextFactory();

    // The clip, font and colour are saved so the marker painting leaves the graphics state as the
    // caller set it.
    Rectangle saveClip = graphics.getClipBounds();
    Font saveFont = graphics.getFont();
    Color saveColor = graphics.getColor();

    if (clipArea != null) {
      graphics.clipRect(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
    }
    if (showTrailingMarker && markerText != null) {
      textFactory.createText(new TextDescriptor(getBoxView(), markerText.getIterator(), markerX, markerY)).paint(graphics);
    }
    // The clip is restored before the break symbols, so only the trailing marker is limited to the
    // table area.
    graphics.setClip(saveClip.x, saveClip.y, saveClip.width, saveClip.height);

    if (breakNodes != null) {
      boolean breakRightToLeft = false;
      int size = breakNodes.size();
      for (int i = 0; i < size; i++) {
        InlineBoxView inlineBoxView = (InlineBoxView) breakNodes.get(i);
        // Direction is taken from each break box, so one paragraph can mix forward and reverse
        // symbols.
        breakRightToLeft = isRightToLeft(inlineBoxView);
        String symbol = breakRightToLeft ? reverseWrapSymbol: forwardWrapSymbol;
        Font symbolFont = fontForText(inlineBoxView, symbol);
        AttributedString string = new AttributedString(symbol);
        string.addAttribute(TextAttribute.FONT, symbolFont);
        applyForeground(string, inlineBoxView, false);

        // Set only when the break box reports a selected style-range background.
        Color background = inlineBoxView.styleRangeSelectedBackgroundColor();
        if (background != null) {
          string.addAttribute(TextAttribute.BACKGROUND, background);
        }
        int x = inlineBoxView.getX();
        // In right-to-left text the symbol is moved left by its own width, so it ends at the break
        // box's x instead of starting there.
        if (breakRightToLeft) {
          x -= stringWidth(symbolFont, inlineBoxView, symbol);
        }
        textFactory.createText(new TextDescriptor(inlineBoxView, string.getIterator(), x, inlineBoxView.getY() + inlineBoxView.getBaseline())).paint(graphics);
      }
    }
    graphics.setFont(saveFont);
    graphics.setColor(saveColor);
  }

  /**
   * True only for a box whose XML node is named "br" in any letter case, which is an InlineBoxView
   * and forces a new line.
   */
  private boolean isForcedBreak(BoxViewNode node) {

    Node xmlNode = node.getNode();
    return xmlNode != null && xmlNode.getNodeName().equalsIgnoreCase("br") && node instanceof InlineBoxView && ((InlineBoxView)node).isForcesNewLine();
  }

  /**
   * The width is rounded to the nearest pixel, using the view root's font render context so it
   * matches the rendered text.
   */
  private int stringWidth(Font font, BoxView boxView, String s) {

    return (int)Math.round(font.getStringBounds(s, boxView.getViewRoot().getFontRenderContext()).getWidth());
  }
}
