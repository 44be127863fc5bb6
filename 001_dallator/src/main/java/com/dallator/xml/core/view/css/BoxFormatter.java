/*
 * Abstract base for the formatters that build, restructure, measure, position and paint the child
 * views of one ComputedStyle view, and that cache that view's font data. processContent drives the
 * build: matching before-pseudo-elements are appended, then one child view per DOM child, then
 * matching after-pseudo-elements, and finally layoutFormatter reshapes the children for the
 * formatter kind. Subclasses override the is*Formatter predicates, and those answers pick the
 * reshaping branch and the anonymous-wrapping rules. Font, attribute, small-caps and ascent fields
 * are filled lazily by loadFont on first use and cleared by unregister. Layout sets
 * relativePosition, and computeAbsolutePosition then adds the view origin to place contentBounds.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.util.FontMatcher;
import com.dallator.xml.core.util.TagCreator;
import com.dallator.xml.core.view.ViewException;
import com.dallator.xml.core.view.LayoutState;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Baseclass for all BoxFormatters
 * <p/>
 * A BoxFormatter is responsible for:
 * - Managing all text-specific properties (such as Fonts) of a ComputedStyle
 * - transforming the DOM tree rooted at the ComputedStyle into a logical
 * BoxView tree, see also createChildFormatters()
 * - laying out the resulting BoxView hierarchy
 */
public abstract class BoxFormatter implements CSSPropertyConstants, LayoutState {
    /**
     * Scale applied to the font size when the small-caps font is built in loadFont; for example, a
     * 20px font gives a 16px small-caps font.
     */
    public static final float SMALL_CAPS_FONT_FACTOR = 0.8f;

    /**
     * Value that denotes that a BoxFormatter currently has no value assigned for
     * a given property
     */
    final static int UNSET_VALUE = -1;

    /**
     * The view this BoxFormatter will format
     */
    final ComputedStyle view;

    /**
     * The ListMarker of a LIST_ITEM view. For all other views, listItemMarker will be null.
     */
    ListMarker listItemMarker = null;

    /**
     * The font to use in this BoxFormatter.
     * See also loadFont()
     */
    Font font = null;

    /**
     * The table of font attributes (such as decorations) from which 'font'
     * was created.
     *
     * @see TextAttribute
     */
    Map fontAttributes = null;

    /**
     * Rebuilt by every loadFont call and non-null only when the font-variant test there passes.
     * Its presence makes getStringWidthDouble measure in segments, and it is what
     * isFontVariantSmallCaps reports.
     */
    private Font smallCapsFont = null;

    /**
     * The ascent of this Formatter's font, as measured at the time the
     * font was loaded
     */
    int fontAscent = UNSET_VALUE;

    /**
     * The Formatter's position relative to its parent.
     */
    Point relativePosition = new Point(0, 0);

    /**
     * The Formatter's bounds in absolute coordinates.
     */
    Rectangle contentBounds = new Rectangle();

    /**
     * Starts true and changes only through setLayoutComplete; no method in this class reads it.
     */
    private boolean layoutComplete = true;

    /**
     * Flag denoting whether only part of the content could be layed out on the
     * boundaries of the parent box.
     */
    private boolean splitLayout = false;

    public BoxFormatter(ComputedStyle view) {
        // The view is final and is dereferenced without null checks almost everywhere; only
        // toString tolerates a null view.
        this.view = view;
    }

    boolean isFormattable() {
        // Subclasses that return false skip both DOM child creation and pseudo-element processing
        // in processContent.
        return true;
    }

    /**
     * Returns true iff pseudo-element formatters should be created for
     * this BoxFormatter's view.
     */
    boolean shouldProcessNode() {
        // Generated-content views are excluded, so they never receive pseudo-element children of
        // their own.
        return isFormattable() && !view.isGeneratedContent();
    }

    /**
     * Creates the child formatters, including those of matching pseudo-elements,
     * and transforms the resulting child views.
     */
    void processContent() throws ViewException {
        Node viewNode = view.getNode();

        // A view with no node has nothing to expand unless it is generated content, which
        // continues so it can still reach the child-creation step.
        if ((viewNode == null) && !view.isGeneratedContent()) {
            return;
        }

        boolean processNode = shouldProcessNode();

        if (processNode) {
            // Runs before createChildFormatters. Because appendFormatterFor always appends, views
            // from these matchers come before the DOM children and views from the after-matchers
            // come after them.
            applyStyleRules(FormatterSelector.footnoteBeforeMatchers, viewNode);
        }

        if (isFormattable()) {
            createChildFormatters();
        }

        if (processNode) {
            applyStyleRules(FormatterSelector.afterMatchers, viewNode);
        }

        // Generated content skips restructuring. layoutFormatter also checks this itself.
        if (!view.isGeneratedContent()) {
            layoutFormatter();
        }
    }

    private void applyStyleRules(FormatterSelector.PseudoElementMatcher[] rules, Node viewNode) {
        // Every matching matcher appends its own view, in array order, so several matches produce
        // several pseudo-element views.
        for (int i = 0; i < rules.length; i++) {
            FormatterSelector.PseudoElementMatcher matcher = rules[i];

            if (matcher.matchesPseudoNode(view.context.getCSSStyledDocument(), viewNode)) {
                appendFormatterFor(viewNode, matcher.getCombination());
            }
        }
    }

    /**
     * This method is responsible for "flattening" the DOM element hierarchy into
     * a primary BoxView hierarchy
     */
    void createChildFormatters()
            throws ViewException {
        assert !view.isGeneratedContent();

        assert isFormattable();

        Node current = view.getNode();

        // Always add a child formatter for replaced elements, regardless whether they already have a child
        if (FormatterSelector.hasReplacedElement(view.getComputedStyle())) {
            // The element's own node is passed instead of its children, so the DOM children of a
            // replaced element are never visited.
            appendFormatterFor(current, null);
        } else {
            // A view without a node gets no children; the while loop below starts from null.
            if (current != null) {
                current = current.getFirstChild();
            }

            while (current != null) {
                // The factory may decline a node. appendFormatterFor then appends nothing, so
                // child views need not match DOM siblings one to one.
                appendFormatterFor(current, null);

                current = current.getNextSibling();
            }
        }
    }

    private void appendFormatterFor(Node current, PseudoClassCombination pseudoClassCombination) {
        ComputedStyle childFormatter = view.context.viewFactory.createView(view, current, pseudoClassCombination);

        // A null result from the factory means no view for this node.
        if (childFormatter != null) {
            try {
                view.appendChild(childFormatter);
                // The child was built before it had a parent, so its children are brought into
                // shape (anonymous wrappers) now that it stands in the tree.
                childFormatter.restructure();
            } catch (ViewException ex) {
                // An append failure is logged rather than thrown, so the remaining siblings are
                // still processed.
                view.logException(ex);
            }
        }
    }

    /**
     * Layout's the view's block box children.
     */
    void layoutBlockChildren() {
        // nothing to do for a view without a parent
        if (view.parent == null) {
            return;
        }

        // The successor is read before the child is laid out, so the walk continues from the
        // sibling that was seen before layoutBlock ran.
        BoxView child = view.firstChild;
        while (child != null) {
            BoxView nextSibling = child.nextSibling;

            if (child.isBlock()) {
                // Only normal-flow block children are laid out here. The cast assumes every such
                // child is a BlockBox, and the assert says none is anonymous.
                if (child.isNormalFlow()) {
                    assert !child.isAnonymous();

                    BlockBox block = (BlockBox) child;
                    block.layoutBlock();
                }
            }

            child = nextSibling;
        }
    }

    /**
     * Unregisters the list marker and drops the cached font.
     */
    public void unregister() {
        if (listItemMarker != null) {
            listItemMarker.unregister();
        }

        // Clearing the font makes the next getFont call reload through ensureFont. loadFont then
        // also resets smallCapsFont and fontAscent.
        font = null;
        fontAttributes = null;
    }

    /**
     * @return this Formatter's ListMarker if its view is a LIST_ITEM view.
     *         For all other views, null is returned.
     */
    public ListMarker getListItemMarker() {
        return listItemMarker;
    }

    int getContentX() {
        return contentBounds.x;
    }

    int getContentY() {
        return contentBounds.y;
    }

    public int getHeight() {
        return contentBounds.height;
    }

    public int getWidth() {
        return contentBounds.width;
    }

    public Rectangle getContentBounds() {
        // Returns the internal rectangle itself, not a copy, so a caller that changes it changes
        // this formatter's bounds.
        return contentBounds;
    }

    int getContentHeight(int boxWidth) {
        // Option 2 asks only for heights. measureChildren leaves the tallest child height in
        // sums[1]; for example, children measuring 20 and 35 at boxWidth give 35.
        int[] sums = new int[3];

        measureChildren(sums, boxWidth, 2);

        return sums[1];
    }

    /**
     * Measures the children (and those of all twins) and stores the maximum of
     * each requested value in maxWidths.
     */
    void measureChildren(int[] /*OUT*/ maxWidths
            , int width
            , int option) {

        // Option is a bit mask: 1 min width, 2 height, 4 max width. For example, option 6 gathers
        // height and max width and leaves the overall min width at 0.
        boolean wantsMinWidth = (option & 1) > 0;
        boolean wantsHeight = (option & 2) > 0;
        boolean wantsMaxWidth = (option & 4) > 0;

        int overallMinWidth = 0;
        int overallHeight = 0;
        int overallMaxWidth = 0;

        boolean hasTwins = view.hasTwins();

        // When the view is split into twins, the children of every twin are visited, starting from
        // the first twin.
        BoxView currentTwin = hasTwins ? view.getFirstTwin() : view;
        ComputedStyle current = (ComputedStyle) currentTwin.getFirstChild();

        // The outer loop runs once for a view without twins. With twins it moves to the next twin
        // and stops once the current child is null after a twin.
        do {
            assert current == currentTwin.getFirstChild();

            while (current != null) {
                // Absolutely positioned children are never measured. With twins, a child that has
                // a previous twin is skipped, so each split child counts once through its first
                // piece.
                if (!current.isAbsolutePositioned() && (!current.hasPreviousTwin() || !hasTwins)) {
                    // measure writes into the same array that is returned to the caller, so the
                    // running maxima are kept in locals and each call's results are folded in
                    // before the next call overwrites them.
                    current.measure(maxWidths, width, option);

                    if (wantsMinWidth) {
                        overallMinWidth = Math.max(overallMinWidth, maxWidths[0]);
                    }
                    if (wantsHeight) {
                        overallHeight = Math.max(overallHeight, maxWidths[1]);
                    }
                    if (wantsMaxWidth) {
                        overallMaxWidth = Math.max(overallMaxWidth, maxWidths[2]);
                    }
                }

                current = (ComputedStyle) current.getNextSibling();
            }

            if (hasTwins) {
                currentTwin = currentTwin.getNextTwin();

                if (currentTwin != null) {
                    current = (ComputedStyle) currentTwin.getFirstChild();
                }
            }

        } while (current != null);

        // All three entries are overwritten at the end, so entries that were not requested come
        // back as 0 and not as whatever the last measure call left.
        maxWidths[0] = overallMinWidth;
        maxWidths[1] = overallHeight;
        maxWidths[2] = overallMaxWidth;

    }

    /**
     * Returns the position of this box view relative to its parent.
     */
    Point getRelativePosition() {
        return relativePosition;
    }

    /**
     * Sets this Formatter's position, relative to its parent.
     *
     * @return true if the position changed
     */
    boolean setRelativePosition(int x, int y) {
        // An unchanged position returns false and writes nothing, so callers can skip follow-up
        // work.
        if ((x == relativePosition.x) && (y == relativePosition.y)) {
            return false;
        }

        relativePosition.x = x;
        relativePosition.y = y;

        return true;
    }

    /**
     * Sets the absolute position of the content bounds.
     *
     * @return true if the position changed
     */
    private boolean setAbsolutePosition(int x, int y) {
        if ((x == contentBounds.x) && (y == contentBounds.y)) {
            return false;
        }

        contentBounds.x = x;
        contentBounds.y = y;

        return true;
    }

    /**
     * Computes this BoxFormatter's absolute position from the view's origin
     * and the relative position.
     */
    void computeAbsolutePosition() {
        // Absolute position is the view origin plus the relative offset; for example, origin
        // (100,50) and relative (10,5) give (110,55). positionChanged fires only when this moves
        // the bounds.
        if (setAbsolutePosition(view.origin.x + relativePosition.x, view.origin.y + relativePosition.y)) {

            view.positionChanged();
        }

        // The list marker is repositioned even when this formatter's own position did not change.
        if (listItemMarker != null) {
            listItemMarker.computeAbsolutePosition();
        }
    }

    /**
     * Assigns the View's vertical alignment. Ignored by default.
     */
    void setVerticalAlignment(short align) {
        return;
    }

    /**
     * Updates the ListMarker associated with this BoxFormatter's view (if any)
     */
    void updateListItemMarker() {
        // Compares the cached display value with the current computed one. A mismatch is only
        // logged, and the cached value is still used below.
        if (view.displayValue != view.getCSSNumericalStringValue("display")) {
            view.logException(
                    new ViewException("Expected display value changed in box " + view));
        }

        // The marker is created once and then reused, and it is updated on every call. When the
        // check fails, any existing marker is dropped.
        if ((view.displayValue == CSS_LIST_ITEM)
                && (view.node != null)) {
            if (listItemMarker == null) {
                listItemMarker = new ListMarker(view);
            }
            listItemMarker.update();
        } else {
            listItemMarker = null; //don't need listMarker
        }
    }

    /**
     * Computes the number of pixels left between yCurrent and the end of a page
     * or column -- Integer.MAX_VALUE if there is no page or column limit.
     */
    public int getRemainingContentHeight(int yCurrent) {
        // Walks from this view up through its ancestors. The first column or page box found
        // decides the limit, and a column box is tested before a page box at the same level. For
        // example, a column height of 500 with yCurrent 120 gives 380. The result goes negative
        // when yCurrent is past the limit.
        BoxView container = view;

        while (container != null) {
            if (container.isColumnBox()) {
                ColumnBox sizeEvaluator = (ColumnBox) container;

                return sizeEvaluator.getColumnHeight() - yCurrent;
            }

            if (container.isPageBox()) {
                PageBox box = (PageBox) container;

                return box.getContentHeight() - yCurrent;
            }

            container = container.getParent();
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Layouts this BoxFormatter.
     *
     * @param availWidth   the maximal width that may be spanned by the resulting boxes
     * @param deltaHeights specifies height changes caused by floats, which have
     *                     to be compensated in the layout step
     */
    public abstract void layout(int availWidth, int deltaHeights);

    /**
     * Paints this Formatter into the supplied Graphics
     */
    public void paint(Graphics2D g) {
        TagCreator tagCreator = view.context.getTagCreator();

        // With a tag creator present, the marker is wrapped in a "Lbl" tag, and a "LBody" tag is
        // opened here and closed after the children are painted.
        if (listItemMarker != null) {
            if (tagCreator != null) {
                tagCreator.beginTag(g, "Lbl", getView());
            }

            listItemMarker.paint(g);

            if (tagCreator != null) {
                tagCreator.endTag(g, getView());
                tagCreator.beginTag(g, "LBody", getView());
            }
        }

        // children of float type 1 are collected and painted later
        BoxView child = view.getFirstChild();
        while (child != null) {
            // Deferred children are added to the context's shared list instead of being painted
            // now. The cast below assumes every child is a ComputedStyle.
            if (child.getFloatType(true) == 1) {
                view.context.pendingPaints.add(child);
            } else if (!((ComputedStyle) child).isPaintedElsewhere()) {
                child.paint(g);
            }

            child = child.getNextSibling();
        }

        if ((listItemMarker != null) && (tagCreator != null)) {
            tagCreator.endTag(g, getView());
        }
    }

    public abstract BoxFormatter cloneFormatter(ComputedStyle cssBoxView);

    /**
     * These predicates all default to false and are overridden by subclasses. layoutFormatter and
     * needsAnonymousWrap branch on their answers.
     */
    public boolean isBlockFormatter() {
        return false;
    }

    public boolean isInlineFormatter() {
        return false;
    }

    public boolean isTextFormatter() {
        return false;
    }

    public boolean isGeneratedTextFormatter() {
        return false;
    }

    public boolean isReplacedElementFormatter() {
        return false;
    }

    public boolean isTableRowGroupFormatter() {
        return false;
    }

    public boolean isTableRowFormatter() {
        return false;
    }

    public boolean isTableFormatter() {
        return false;
    }

    public boolean isInlineDelegateFormatter() {
        return false;
    }

    public boolean isPageFormatter() {
        return false;
    }

    public boolean isEmptyFormatter() {
        return false;
    }

    public boolean isMultiColumnFormatter() {
        return false;
    }

    /**
     * @return true if this BoxFormatter supports splitting of a single line
     *         into "sub-lines" if it does not fit into the bounding box
     */
    public boolean supportsLineSplitting() {
        return false;
    }

    public int getBaseline() {
        // The ascent is cached when the font loads. If no context exists, loadFont leaves it unset
        // and the assert fails.
        ensureFont();

        assert fontAscent != UNSET_VALUE;

        return fontAscent;
    }

    Font loadFont() {
        // Without a context nothing is loaded and font stays null, so every later getFont call
        // tries again.
        if (view.context == null) {
            return null;
        }

        FontMatcher fontMatcher = view.context.getFontMatcher();

        String familyDescriptor = view.getPropertyString("font-family");
        float fontSize = -1;

        try {
            // Reads the computed font-size as a float at the context's CSS pixel resolution, then
            // converts it with getCorePixel.
            fontSize = view.getComputedValue("font-size").getFloatValue(CSSPrimitiveValue.CSS_PX,
                    view.context.getCssPixelResolutionValue());

            fontSize = view.context.getCorePixel(fontSize);
        } catch (DOMException ex) {
            // -1 marks failure. Any negative size, failed or computed, falls back to the
            // initial-style default below.
            fontSize = -1;
        }

        if (fontSize < 0) {
            float defaultFontSize = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE
                    .getPropertyDeclarationRaw("font-size").getValue().getFloatValue(CSSPrimitiveValue.CSS_PX,
                    view.context.getCssPixelResolutionValue());

            fontSize = view.context.getCorePixel(defaultFontSize);
        }

        // The multiplier applies after any fallback; for example, 16 with a multiplier of 1.25
        // gives 20.
        fontSize *= view.context.getFontSizeMultiplier().floatValue();

        boolean bold = FontMatcher.isBold(view.getComputedValue("font-weight"));
        boolean italic = FontMatcher.isItalic(view.getComputedValue("font-style"));

        short decoration = view.getTextDecoration((short) 5, (short) 0);

        // The underline and strikethrough flags come from separate bits of the decoration mask: 1
        // and 4.
        boolean underline = (decoration & 1) > 0;
        boolean strikethrough = (decoration & 4) > 0;

        fontAttributes = fontMatcher.getFontAttributes(familyDescriptor, fontSize, bold, italic, underline,
                strikethrough);
        // The font is taken from the FONT entry of the attribute map, so the map and the font
        // always come from the same matcher call.
        font = (Font) fontAttributes.get(TextAttribute.FONT);
        // getFontAscent calls getFont, but font is already non-null here, so ensureFont does not
        // call loadFont again.
        fontAscent = getFontAscent();

        // Reset on every load, so a change to font-variant removes a stale small-caps font.
        smallCapsFont = null;
        if (view.getCSSNumericalStringValue("font-variant") == CSS_SMALL_CAPS) {

            // Same family, weight, style and decorations as the main font, only the size is scaled
            // by SMALL_CAPS_FONT_FACTOR.
            Map smallCapsFontAttributes = fontMatcher.getFontAttributes(familyDescriptor,
                    fontSize * SMALL_CAPS_FONT_FACTOR, bold, italic, underline,
                    strikethrough);
            smallCapsFont = (Font) smallCapsFontAttributes.get(TextAttribute.FONT);
        }

        return font;
    }

    private final void ensureFont() {
        // Loads on first use only. Once font is set it stays cached until unregister clears it.
        if (font == null) {
            loadFont();
        }
    }

    /**
     * @return this view Formatters' font
     */
    public final Font getFont() {
        ensureFont();
        return font;
    }

    /**
     * Does this formatter's view have font-variant "small-caps"?
     *
     * @return true if font-variant property == "small-caps"
     */
    public final boolean isFontVariantSmallCaps() {
        // True only when loadFont built a small-caps font, so calling this also triggers a font
        // load.
        return getSmallCapsFont() != null;
    }

    /**
     * For font-variant "small-caps", we should use this font.
     *
     * @return the small-caps font, or null if font-variant is not "small-caps"
     * @see #loadFont()
     */
    public final Font getSmallCapsFont() {
        ensureFont();
        return smallCapsFont;
    }

    private LineMetrics getLineMetrics(String str) {
        // Uses the context's font render context, so metrics follow that context's rendering
        // settings. The empty string passed by callers gives font-wide metrics.
        return getFont().getLineMetrics(str, view.context.getFontRenderContext());
    }

    public final int getFontHeight() {
        // Height is rounded up, while ascent and descent are rounded to nearest; for example, 14.2
        // gives 15 here, and an ascent of 11.5 gives 12.
        return (int) Math.ceil(getLineMetrics("").getHeight());
    }

    final float getFontSize() {
        return getFont().getSize2D();
    }

    public final int getFontAscent() {
        return Math.round(getLineMetrics("").getAscent());
    }

    public final int getFontDescent() {
        return Math.round(getLineMetrics("").getDescent());
    }

    private double measureStringWidth(Font f, String s) {
        return f.getStringBounds(s, view.context.getFontRenderContext()).getWidth();
    }

    public double getStringWidthDouble(String s) {
        // Callers must pass a non-empty string; getStringWidth screens out null and empty. getFont
        // is called only for its loading side effect.
        assert s != null && s.length() > 0;

        getFont();

        if (smallCapsFont == null) {
            return measureStringWidth(font, s);
        }

        // if small-caps font is active, we have to measure string width in parts
        // consisting of either uppercase or lowercase letters and add them
        int length = s.length();
        // Splits the text into runs of lowercase and non-lowercase characters, so digits and
        // spaces count with the uppercase runs. For example, "Hello" is measured as "H" in the
        // normal font plus "ELLO" in the small-caps font.
        int last = 0;
        double width = 0.0;
        boolean lastWasLowerCase;

        // Seeding from the first character means no run boundary can appear at index 0.
        lastWasLowerCase = Character.isLowerCase(s.charAt(0));

        // The loop runs one step past the last character so that this extra step flushes the final
        // run.
        for (int i = 0; ; i++) {
            boolean atEnd = i >= length;
            boolean upCaseChanged = !atEnd && Character.isLowerCase(s.charAt(i)) != lastWasLowerCase;

            if (atEnd || upCaseChanged) {
                if (last < i) {
                    String segment = s.substring(last, i);

                    if (lastWasLowerCase) {
                        // make uppercase and measure with small caps font
                        width += measureStringWidth(smallCapsFont, segment.toUpperCase());

                    } else {
                        width += measureStringWidth(font, segment);
                    }
                }

                // A boundary always means the case class switched, so flipping the flag tracks the
                // class of the run that starts at i.
                lastWasLowerCase = !lastWasLowerCase;
                last = i;
            }

            if (atEnd) {
                break;
            }
        }
        return width;
    }

    /**
     * The hyphenation properties of the view, as the hyphenator reads them for its words: the
     * minimum letters before and after a break, the character shown at a break (a soft hyphen
     * when none is given) and the hyphenation resource.
     */
    public boolean isHyphenationPermitted() {
        return view.context.getHyphenator().isHyphenationPermittedByCSS(view.getCSSNumericalStringValue(CSS_HYPHENS));
    }

    public int getHyphenateBefore() {
        return Hyphenator.computeBeforeAfterValue(view.getComputedStyle(), true);
    }

    public int getHyphenateAfter() {
        return Hyphenator.computeBeforeAfterValue(view.getComputedStyle(), false);
    }

    public String getHyphenateCharacter() {
        CSSValueImpl value = view.getComputedValue(CSS_HYPHENATE_CHARACTER);
        String character = (value != null && value.isString()) ? value.getStringValue() : null;
        return (character == null || character.length() == 0) ? Hyphenator.LINEHYPHEN_SYMBOL_STR : character;
    }

    public CSSValueImpl getHyphenateResource() {
        CSSValueImpl value = view.getComputedValue(CSS_HYPHENATE_RESOURCE);
        return (value != null && value.getPrimitiveType() == org.w3c.dom.css.CSSPrimitiveValue.CSS_URI) ? value : null;
    }

    /**
     * The color text of the view is painted in: the view root's override color, else the computed
     * color.
     */
    public final Color determineTextColor() {
        Color override = view.context.getOverrideColor();
        if (override != null) {
            return override;
        }
        Color color = view.getColorProperty(CSS_COLOR);
        return color != null ? color : Color.black;
    }

    public int getStringWidth(String s) {
        if (s != null && s.length() > 0) {
            // Null or empty input returns 0 without measuring. Otherwise the width is rounded to
            // nearest, so 12.5 gives 13.
            return (int) Math.round(getStringWidthDouble(s));
        }

        return 0;
    }

    /**
     * Searches this Formatter's child views for the point corresponding to
     * the supplied node and offset
     */
    Point findPointForNode(Node offsetNode, int offset) {
        // Children are asked in sibling order, and the first non-null point wins. The result is
        // null when no child maps the node.
        for (ComputedStyle childBox = (ComputedStyle) view.firstChild;
             childBox != null; childBox = (ComputedStyle) childBox.nextSibling) {
            Point pt = childBox.getPointForNode(offsetNode, offset);

            if (pt != null) {
                return pt;
            }
        }

        return null;
    }

    /**
     * Finds the nearest Boundary to x, y
     */
    Boundary findBoundary(int x, int y) {
        ComputedStyle subview = (ComputedStyle) view.firstChild;
        Boundary nearest = null;

        // For views with line content, an empty view picks the nearer of its start and end
        // boundaries. Otherwise the line box at y is searched, which requires an inline formatter.
        if (view.hasLineContent()) {
            if (view.isEmptyContent()) {
                nearest = Boundary.nearest(
                        view.getStartBoundary()
                        , view.getEndBoundary()
                        , x, y);

            } else {
                assert isInlineFormatter();

                InlineFormatter inlineFormatter = (InlineFormatter) this;

                LineBox lb = inlineFormatter.getLineBoxAt(y);

                if (lb != null) {
                    nearest = lb.findBoundary(x, y);
                }
            }
        }

        // Falls back to every child's boundary when line content gave nothing; nearest starts as
        // null and is folded with each child's boundary in turn.
        if (nearest == null) {
            while (subview != null) {
                Boundary currentBoundary = subview.getBoxViewBoundary(x, y);

                nearest = Boundary.nearest(nearest, currentBoundary, x, y);

                subview = (ComputedStyle) subview.nextSibling;
            }
        }
        return nearest;
    }

    /**
     * The boundary in the content of this formatter's view nearest to the point.
     */
    public BoxViewBoundary getBoundary(int x, int y) {
        Boundary boundary = findBoundary(x, y);
        return (boundary == null || boundary instanceof BoxViewBoundary) ? (BoxViewBoundary) boundary
                : new BoxViewBoundary(boundary);
    }

    public final ComputedStyle getView() {
        return view;
    }

    public boolean isLayoutComplete() {
        return layoutComplete;
    }

    public void setLayoutComplete(boolean layoutComplete) {
        this.layoutComplete = layoutComplete;
    }

    public boolean isSplitLayout() {
        return splitLayout;
    }

    /**
     * Only subclasses can set this flag; readers use isSplitLayout.
     */
    protected void setSplitLayout(boolean splitLayout) {
        this.splitLayout = splitLayout;
    }

    public String toString() {
        // Handles a null view by printing "null" after the class name.
        return ObjectUtils.getShortClassName(getClass()) + (view == null ? "null" : " [" + view
                .toString() + "]");
    }

    /**
     * Transforms the child views into a structure this formatter can lay out:
     * table children are wrapped into anonymous boxes, anonymous blocks inside
     * inline views are removed.
     */
    final void layoutFormatter() throws ViewException {
        if (isEmptyFormatter()) {
            //do nothing
        }

        if (view.isGeneratedContent()) {
            return;
        }

        // Text formatters drop every child view with its twins. The loop repeats until no first
        // child is left, and the formatter is then rebuilt.
        if (isTextFormatter() && view.hasChildren()) {
            do {
                ((ComputedStyle) view.getFirstChild()).removeWithTwins();
            } while (view.getFirstChild() != null);

            view.rebuildFormatter();
        }

        // A view inside a table, or one that needs an anonymous box, is only marked anonymous, and
        // no further restructuring happens here.
        if (TableUtil.isInTable(view) || ChildFinder
                .requiresAnonymous(view, false)) {
            // the view is handled as anonymous from now on
            view.setAnonymous(true);

            return;
        }

        // wrap consecutive table children
        wrapTableChildren(this, view);

        final boolean atomicTypeHierarchy;
        final boolean blockFormatter = isBlockFormatter();
        final boolean inlineFormatter = isInlineFormatter();
        final boolean inlineDelegateFormatter = isInlineDelegateFormatter();
        final boolean tableFormatter = isTableFormatter();
        final boolean tableRowFormatter = isTableRowFormatter();
        final boolean tableRowGroupFormatter = isTableRowGroupFormatter();

        // A parentless view with one of these formatter kinds is left unrestructured.
        if ((blockFormatter || inlineFormatter || inlineDelegateFormatter || tableFormatter || tableRowFormatter || tableRowGroupFormatter)
                && (view.parent == null)) {
            atomicTypeHierarchy = true;
        } else {
            atomicTypeHierarchy = false;
        }

        if (atomicTypeHierarchy) {
            return;
        }

        if ((blockFormatter || tableFormatter || tableRowFormatter || tableRowGroupFormatter)) {
            // True means the children of a child box were pulled up into this view, and the rest
            // of the pass is skipped.
            if (processBlockChildren(this, view)) {
                return; //no layout descendants
            }
        } else if (inlineFormatter) {
            removeAnonymousBlocks(this, view);
        } else if (inlineDelegateFormatter) {
            // Inline-delegate views only lay out their normal-flow block children.
            layoutBlockChildren();
        } else if (isPageFormatter()) {
            PageBox pageBox = view.getPageBox();

            // Removes this view with its twins when it has no page box, or when it is the last
            // child and its page box has no content.
            if ((pageBox == null) || ((pageBox.getPageContent() == null) && view.isLastChild())) {
                // remove trailing page boxes
                view.removeWithTwins();
            }
            return; // no layout descendants
        }
    }

    private final void wrapTableChildren(BoxFormatter containingFormatter, ComputedStyle view)
            throws ViewException {
        BoxView firstChild = view.getFirstChild();

        // Skipped when the view itself requires a table or this is a table formatter. Otherwise
        // each maximal run of children that require a table is wrapped together; for example, A,
        // T1, T2, B wraps T1 and T2 into one box.
        if (!view.requiresTable() && !containingFormatter.isTableFormatter()) {
            while (firstChild != null) {
                if (firstChild.requiresTable()) {
                    // wrap these children
                    BoxView firstWrapped = firstChild;

                    while ((firstChild.nextSibling != null) && firstChild.nextSibling
                            .requiresTable()) {
                        firstChild = firstChild.nextSibling;
                    }

                    // wrap sequence of table children
                    firstChild = TableUtil.wrapChildren(view, firstWrapped, firstChild);
                } else {
                    firstChild = firstChild.nextSibling;
                }
            }
        }
    }

    private final boolean processBlockChildren(BoxFormatter containingFormatter, ComputedStyle view)
            throws ViewException {
        final boolean tableParent = containingFormatter.isTableFormatter();
        final boolean blockParent = containingFormatter.isBlockFormatter();

        BoxView child = view.getFirstChild();

        while (child != null) {
            if (blockParent) {
                // For a block formatter, while the view has no anonymous content, the first child
                // that can hold inlines has its children inserted into the view relative to it.
                // That child is marked anonymous, and the method returns at once, leaving the
                // later children unprocessed.
                if (child.canHoldInlines() && (!view.hasAnonymousContent())) {
                    view.insertChildren(child.getFirstChild(), child.getLastChild()
                            , child);

                    ((ComputedStyle) child).setAnonymous(true);

                    return true;
                }
            } else if (tableParent) {
            }

            boolean needsWrap = needsAnonymousWrap(containingFormatter, child);

            if (needsWrap) {
                //wrap child and next siblings, which have display types
                //not matching this block's display type
                BoxView firstWrapped = child;

                // Gathers the longest run of consecutive children that do not fit this formatter
                // and wraps them in one anonymous box, continuing from the box returned.
                while ((child.nextSibling != null) && needsAnonymousWrap(containingFormatter, child.nextSibling)) {
                    //transfer as many children to an anonymous child as possible
                    child = child.nextSibling;
                }

                child = TableUtil.wrapChildren(view, firstWrapped, child);
            }

            if (blockParent || tableParent) {
                // fixupChild may substitute the child, so the walk continues from the returned
                // box's next sibling.
                child = TableUtil.fixupChild(containingFormatter, child);
            }

            child = child.nextSibling;
        }

        return false;
    }

    private final void removeAnonymousBlocks(BoxFormatter containingFormatter, ComputedStyle view)
            throws ViewException {
        boolean alteredChildren = false;
        // Only normal-flow children are visited.
        BoxView child = view.getFirstNormalFlowChild();

        while (child != null) {
            //remove block boxes from inline boxes
            if (child.isAnonymous() && child.isBlock()) {
                /* logically remove anonymous container */

                BoxView lastGrandChild = child.getLastChild();

                // The anonymous block's children are inserted into the view at its position, and
                // then the emptied block is removed. lastGrandChild is read before the move so the
                // walk can continue just after the moved children.
                view.insertChildren(child.getFirstChild()
                        , lastGrandChild
                        , child);

                ((ComputedStyle) child).removeWithTwins();

                alteredChildren = true;
                child = lastGrandChild.getNextNormalFlowSibling();
            } else {
                child = child.getNextNormalFlowSibling();
            }
        }

        // Block children are laid out after flattening, so the moved children are included.
        containingFormatter.layoutBlockChildren();

        // The formatter is rebuilt only when a block was actually removed.
        if (alteredChildren) {
            //rebuild entire formatter
            view.rebuildFormatter();
        }
    }

    private final boolean needsAnonymousWrap(BoxFormatter containingFormatter, BoxView currentChild) {
        // Each kind expects one child type: a block expects blocks, a table row groups, a row
        // group rows, and a row cells. For example, a table formatter with a cell child needs
        // wrapping. Every other formatter kind never wraps.
        return (containingFormatter.isBlockFormatter() && !currentChild.isBlock())
                || (containingFormatter.isTableFormatter() && !currentChild.isTableRowGroup())
                || (containingFormatter.isTableRowGroupFormatter() && !currentChild.isTableRow())
                || (containingFormatter.isTableRowFormatter() && !currentChild.isTableCell());
    }
}
