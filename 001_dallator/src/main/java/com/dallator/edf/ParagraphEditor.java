/*
 * Draws editing marks for a paragraph box view when the component shows markers: a paragraph
 * symbol just past its last text or replaced-element inline box, and a direction marker at each
 * forced line break inside it. update calls refresh, which rebuilds the list of line-break boxes
 * and recomputes the symbol's text, font, color, position and optional clip. paint only reads that
 * cached state, so what it draws matches the layout as of the last update. Colors come first from
 * a change-list annotator, then from the box's text color, then from the view root's override
 * color or black.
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
import com.dallator.xml.core.view.css.text.Text;
import com.dallator.xml.core.view.css.text.TextToolkit;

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

public class ParagraphEditor
        extends BoxViewEditor {


    /**
     * Fallback used when a view has no font or its font cannot display a marker; fontFor derives a
     * copy with the view's style and size instead of using this plain 20-point face directly.
     */
    private static final Font defaultFont;

    private static String paragraphSymbol;
    private static String ltrMarker;
    private static String rtlMarker;

    static {
        defaultFont = new Font("Serif", Font.PLAIN, 20);
        paragraphSymbol = StringToolkit.STRING_PARAGRAPH_SYMBOL;
        // The two markers are one-character strings built from these code points; a box's text
        // direction decides which one is drawn.
        ltrMarker = StringToolkit.createString(8626);
        rtlMarker = StringToolkit.createString(8627);
    }

    /**
     * Set to false when the box view has a next twin, so only the last piece of a split paragraph
     * draws the symbol.
     */
    private boolean showSymbol;
    private int symbolX;
    private int symbolY;
    private AttributedString symbolText;
    private boolean rightToLeft;
    /**
     * Padding rectangle of the nearest table cell or caption ancestor, or null when there is none;
     * paint intersects the clip with it while drawing the symbol.
     */
    private Rectangle symbolClip;
    /**
     * Created lazily and cleared on each refresh; it only ever holds InlineBoxView instances,
     * because isLineBreak requires that type, and the cast in paint depends on this.
     */
    private ArrayList breakNodes;


    public ParagraphEditor(InputHandler inputHandler, BoxView view) {
        super(view, inputHandler);
    }

    /**
     * Initializes the editor.
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * Updates ParagraphEditor.
     */
    @Override
    public void update() {
        super.update();
        // Runs after the base update so the cached symbol and break list are rebuilt on every
        // update.
        refresh();
    }

    /**
     * Releases the editor.
     */
    @Override
    public void release() {
        symbolClip = null;

        super.release();
    }

    /**
     * Refreshes view.
     */
    private void refresh() {
        collectBreakNodes();
        updateSymbolPosition();
    }

    private void updateSymbolPosition() {
        BoxView boxView = getBoxView();
        // When no matching inline box or no frame is found, the symbol fields keep the values from
        // the previous refresh.
        InlineBoxView inlineBox = findLastInlineBox(boxView);

        if (inlineBox != null) {
            Rectangle frame = null;
            int baseline = 0;
            // For a box split across lines, the last fragment's rectangle and baseline are used so
            // the symbol follows the final line.
            if (inlineBox.isInline() && inlineBox.isLineSplitted()) {
                InlineBoxViewFragment segment = inlineBox.getLastInlineBoxViewFragment();
                frame = segment.getMarginRectangle();
                baseline = segment.getBaseline();
            } else {
                frame = inlineBox.getMarginRectangle();
                baseline = inlineBox.getBaseline();
            }
            if (frame != null) {
                Font font = fontFor(inlineBox, paragraphSymbol);
                symbolText = new AttributedString(paragraphSymbol);
                symbolText.addAttribute(TextAttribute.FONT, font);
                applyColor(symbolText, inlineBox, true);
                rightToLeft = isRightToLeft(boxView);

                // Example: frame.x 100, width 40, offset 0 gives an LTR symbolX of 141; in RTL
                // with a 12-pixel-wide symbol it gives 100 - 1 - 12 = 87, so the symbol sits left
                // of the box.
                if (rightToLeft) {
                    symbolX = frame.x - 1 - stringWidth(font, boxView, paragraphSymbol) + markerOffset(inlineBox, frame);
                } else {
                    symbolX = frame.x + frame.width + 1 - markerOffset(inlineBox, frame);
                }

                // If the last inline box is a forced break, paint draws its marker there, so the
                // symbol is pushed past the marker's width in the reading direction.
                if (isLineBreak(inlineBox)) {
                    String marker = rightToLeft ? rtlMarker : ltrMarker;
                    Font markerFont = fontFor(inlineBox, marker);
                    if (rightToLeft) {
                        symbolX -= stringWidth(markerFont, boxView, marker);
                    } else {
                        symbolX += stringWidth(markerFont, boxView, marker);
                    }
                }

                // Adding the baseline gives the y coordinate at which Text draws its baseline, not
                // the top of the box.
                symbolY = frame.y + baseline;

                BoxViewNode scope = findTableAncestor(getBoxView());
                if (scope != null) {
                    symbolClip = ((BoxView) scope).getPaddingRectangle();
                } else {
                    symbolClip = null;
                }

                showSymbol = !getBoxView().hasNextTwin();
            }
        }
    }

    private Font getViewFont(BoxView view) {
        if (view != null) {
            return view.getFont();
        }
        return null;
    }

    /**
     * canDisplayUpTo returns -1 only when every character is displayable. Example: a 14-point bold
     * view font lacking the glyph yields Serif derived as bold 14; a null view or null font yields
     * the 20-point default unchanged.
     */
    private Font fontFor(BoxView view, String symbol) {
        Font font = getViewFont(view);
        if (font != null) {
            if (font.canDisplayUpTo(symbol) == -1) {
                return font;
            } else {
                return defaultFont.deriveFont(font.getStyle(), font.getSize2D());
            }
        }
        return defaultFont;
    }

    /**
     * With containing true the annotator is looked up for the end of the paragraph, with false for
     * the box's own node. A matching annotator sets the attributes and ends the method; text
     * content otherwise uses its computed text color.
     */
    private void applyColor(AttributedString attributedString, InlineBoxView boxView, boolean containing) {
        if (boxView != null) {
            Annotator annotator = findAnnotator(boxView, containing);
            if (annotator != null) {
                annotator.annotate(attributedString);
                return;
            }


            if (boxView.isContentText()) {
                attributedString.addAttribute(TextAttribute.FOREGROUND, boxView.getTextData().determineTextColor());
                return;
            }
        }

        Color color = getComponent().getViewRoot().getOverrideColor();
        if (color == null) {
            color = Color.BLACK;
        }
        attributedString.addAttribute(TextAttribute.FOREGROUND, color);
    }

    /**
     * Builds a range for the change collector: for containing, an empty range at the tail of the
     * inline formatting context's node; otherwise a range around the box's own node. The collected
     * changes are mapped to a change, then to its annotator. Returns null when there is no change
     * list content, no toolkit or no collector result.
     */
    private Annotator findAnnotator(InlineBoxView inlineBox, boolean containing) {
        ChangeListStyleRange changeListStyleRange = getComponent().getChangeListStyleRange();
        ChangeToolkit changeToolkit = getComponent().getEditorKit().getChangeToolkit();
        if (changeListStyleRange != null && changeToolkit != null) {
            ChangeList changeList = changeListStyleRange.getChangeList();
            if (changeList != null && changeList.hasContent()) {
                BoundaryContainer arbiterRange = null;
                if (containing) {
                    BoxView inlineFormattingContext = inlineBox.getInlineFormattingContext();
                    if (inlineFormattingContext != null) {
                        Node node = inlineFormattingContext.getNodeOrAnonymousNode();
                        if (node != null) {
                            arbiterRange = new BoundaryContainer();
                            arbiterRange.selectNodeTail(node);
                        }
                    }
                } else {
                    Node node = inlineBox.getNodeOrAnonymousNode();
                    if (node != null) {
                        arbiterRange = new BoundaryContainer(node);
                    }
                }

                ChangeCollector changeCollector = changeToolkit.getChangeCollector();
                if (changeCollector != null) {
                    Collection arbiters = changeCollector.collect(arbiterRange, false, null);
                    if (arbiters != null) {
                        return changeListStyleRange.getAnnotatorByChange(changeListStyleRange.getChangeByChangeList((List) arbiters));
                    }
                }
            }
        }
        return null;
    }

    private boolean isRightToLeft(BoxView boxView) {
        if (boxView != null) {
            return !boxView.isLeftToRightDirection();
        }
        return false;
    }

    /**
     * For a zero-width non-breaking space this returns width + 1, which cancels the +width+1 of
     * the LTR position so the symbol starts at frame.x; in RTL it moves the symbol right by the
     * same amount.
     */
    private int markerOffset(InlineBoxView inlineBox, Rectangle frame) {
        if (inlineBox != null) {
            if ((inlineBox.isContentText() || inlineBox.isContentGeneratedText()) &&
                    inlineBox.isZeroWidthNbsp()) {
                 return frame.width + 1;
            }
        }
        return 0;
    }

    /**
     * Walks the subtree from the last child backwards, checking each node before descending into
     * its last child, so the first match is the last in-flow inline text or replaced-content box.
     * Climbing back to boxView ends the walk, and boxView itself is never tested.
     */
    private InlineBoxView findLastInlineBox(BoxView boxView) {
        if (boxView != null) {
            BoxViewNode node = boxView.getLastChild();
            while (node != null && node != boxView) {
                if (node.isInline() && node.isNormalFlow() &&
                        (node.isContentText() || node.isContentReplacedElementContent())) {
                    return (InlineBoxView) node;
                }

                if (node.hasChildren()) {
                    node = node.getLastChild();
                } else if (node.getPreviousSibling() != null) {
                    node = node.getPreviousSibling();
                } else {
                    node = node.getParent();
                    while (node != null && node != boxView) {
                        if (node.getPreviousSibling() != null) {
                            node = node.getPreviousSibling();
                            break;
                        } else {
                            node = node.getParent();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Starts at boxView itself, so a paragraph that is itself a cell or caption is its own clip
     * scope.
     */
    private BoxViewNode findTableAncestor(BoxView boxView) {
        if (boxView != null) {
            BoxViewNode node = boxView;
            while (node != null) {
                if (node.isTableCell() || node.isTableCaption()) {
                    return node;
                }

                node = node.getParent();
            }
        }
        return null;
    }

    /**
     * Forward pre-order walk of the subtree, so break nodes are stored in document order; it
     * mirrors the backward walk of findLastInlineBox.
     */
    private void collectBreakNodes() {
        if (breakNodes != null) {
            breakNodes.clear();
        }

        BoxView boxView = getBoxView();
        BoxViewNode node = boxView.getFirstChild();
        while (node != null && node != boxView) {
            if (isLineBreak(node)) {
                if (breakNodes == null) {
                    breakNodes = new ArrayList();
                }
                breakNodes.add(node);
            }

            if (node.hasChildren()) {
                node = node.getFirstChild();
            } else if (node.getNextSibling() != null) {
                node = node.getNextSibling();
            } else {
                node = node.getParent();
                while (node != null && node != boxView) {
                    if (node.getNextSibling() != null) {
                        node = node.getNextSibling();
                        break;
                    } else {
                        node = node.getParent();
                    }
                }
            }
        }
    }

    /**
     * Paints ParagraphEditor.
     */
    @Override
    public void paint(Graphics2D g) {
        super.paint(g);

        if (getInputHandler().getComponent().getShowMarkers()) {
            // Paint paragraph symbol.
            TextToolkit tk = getComponent().getViewRoot().getTextToolkit();

            // The original clip is saved so the table clip applies only to the paragraph symbol
            // and is dropped before the break markers are drawn.
            Rectangle clipBounds = g.getClipBounds();
            Font oldFont = g.getFont();
            Color oldColor = g.getColor();

            if (symbolClip != null) {
                // clipRect intersects with the current clip, so the symbol never draws outside the
                // existing paint area either.
                g.clipRect(symbolClip.x, symbolClip.y, symbolClip.width, symbolClip.height);
            }

            if (showSymbol && symbolText != null) {
                Text text = tk.createText();
                text.setString(symbolText.getIterator());
                text.setFontRenderContext(getComponent().getViewRoot().getPaintFontRenderContext());

                text.setX(symbolX);
                text.setY(symbolY);
                text.paint(g);
            }

            g.setClip(clipBounds);

            // Paint line break markers.
            if (breakNodes != null) {
                int count = breakNodes.size();
                for (int i = 0; i < count; i++) {
                    InlineBoxView breakNode = (InlineBoxView) breakNodes.get(i);
                    // Direction is taken from each break box itself rather than from the
                    // paragraph, so mixed-direction content gets the matching marker.
                    boolean rightToLeft = isRightToLeft(breakNode);
                    String marker = rightToLeft ? rtlMarker : ltrMarker;

                    Font markerFont = fontFor(breakNode, marker);
                    AttributedString attributedString = new AttributedString(marker);
                    attributedString.addAttribute(TextAttribute.FONT, markerFont);
                    // Passing false looks up the annotator for the break element's own node
                    // instead of the paragraph tail.
                    applyColor(attributedString, breakNode, false);

                    // A selected-range background is copied onto the marker so it matches
                    // surrounding selected text.
                    Color selectedBackground = breakNode.styleRangeSelectedBackgroundColor();
                    if (selectedBackground != null) {
                        attributedString.addAttribute(TextAttribute.BACKGROUND, selectedBackground);
                    }

                    // In RTL the marker is drawn ending at the box's x, shifted left by its
                    // rounded width.
                    int x = breakNode.getX();
                    if (rightToLeft) {
                        x -= stringWidth(markerFont, breakNode, marker);
                    }

                    Text text = tk.createText();
                    text.setString(attributedString.getIterator());
                    text.setX(x);
                    text.setY(breakNode.getY() + breakNode.getBaseline());
                    text.setFontRenderContext(getComponent().getViewRoot().getPaintFontRenderContext());
                    text.paint(g);
                }
            }

            // Font and color are restored so later painting sees the graphics state it had before
            // these markers.
            g.setFont(oldFont);
            g.setColor(oldColor);
        }
    }

    /**
     * True only for an InlineBoxView whose DOM node is named br in any letter case and which
     * forces a new line.
     */
    private boolean isLineBreak(BoxViewNode boxNode) {
        Node node = boxNode.getNode();
        if (node != null) {
            if (node.getNodeName().equalsIgnoreCase("br")) {
                if (boxNode instanceof InlineBoxView) {
                    if (((InlineBoxView) boxNode).isForcesNewLine()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the view root's layout font render context, not the paint context, and rounds; a
     * measured width of 11.6 becomes 12.
     */
    private int stringWidth(Font font, BoxView boxView, String string) {
        return (int) Math.round(font.getStringBounds(string, boxView.getViewRoot().getFontRenderContext()).getWidth());
    }
}
