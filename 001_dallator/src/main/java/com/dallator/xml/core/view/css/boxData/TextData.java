package com.dallator.xml.core.view.css.boxData;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.formatter.ViewTextHelper;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.marker.TextMarkerManager;
import com.dallator.xml.core.view.css.text.ShadowDescriptor;
import com.dallator.xml.core.view.css.text.Text;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.CharacterData;

/**
 * <p>Title: TextData</p>
 *
 * <p>Description:
 *
 * Provides all data necessary for text rendering and text access.
 *
 * </p>
 */
public final class TextData {

    /**
     * The owning view is fixed at construction and supplies the style, view root and toolkit for
     * all computed values.
     */
    private final BoxView boxView;       // Owning text view.

    private Color color;    // Text foreground color.
    private short textTransform;    // text-transform property.

    private ShadowDescriptor textShadow;

    private int hyphenateBefore;    // Hyphenate before value
    private int hyphenateAfter;     // Hyphenate after value
    private String hyphenateCharacter;  // hyphenate-character
    private CSSValueImpl hyphenateResource;   // hyphenate-resource
    private boolean hyphenationPermitted = true;    // Hyphenation permitted by css.
    private boolean softHyphenationPermitted = true;

    /**
     * Starts as true and only changes for inline views in updatePermitBreakInsideFirstWordInLine.
     */
    private boolean permitBreakInsideFirstWordInLine = true; // Calculated as word-wrap: break-word
                // && wrapping = true for line wrapping.

    /** Formatter side text content - Raw and adapted to CSS2 text formatting (same as dom text content in CSS3). */
    private String formatterTextContent;
    /** Formatter side text content - No white spaces necessary. */
    private String formatterCleanedTextContent = "";
    /** Formatter side text start offset. */
    private int formatterTextStartOffset;
    /** Formatter side text end offset. */
    private int formatterTextEndOffset = Integer.MAX_VALUE;
    /** View text start offset. */
    private int viewTextStartOffset;

    // Text dimension data.
    private int minWidth = -1;
    private int minWrappedWidth = -1;
    private int maxWidth = -1;

    /** Dom text content. */
    private String domTextContent;
    /**
     * View text content, always starting from view text offset 0. Is converted after the inline
     * line break processing.
     */
    private String viewTextContent = "";
    /**
     * View text available. Is a cache used for the processing of inline line breaks and text
     * data.
     */
    private String textAvailable;
    /** Last text offset of view text content (mapping dom offset to view offset) */
    private int lastViewTextOffset;
    /** Text node of character data matching the formatter text. */
    private CharacterData textNode;

    /**
     * -1 marks a width that has not been measured yet for the current font.
     */
    private double spaceWidth = -1;  // Space character width.
    private double tabWidth = -1;  // Tab character width.

    private Font overrideFont = null;   // Font override
    /**
     * -1 means no character position needs fallback font support.
     */
    private int fallbackPos = -1;       // Character needs fallback font support.

    private OffsetCache offsetCache;

    /** View text marker manager. */
    private TextMarkerManager textMarkerManager;
    /** View text itself. */
    private Text text;

    //-------------------------- Initialisation --------------------------

    /**
     * Creates a text data instances for the given view.
     *
     * @param t BoxView
     */
    public TextData(BoxView t) {
        this.boxView = t;
    }

    //-------------------------- Text Data --------------------------

    /**
     * Set the Colour of the text.
     *
     * @param c Color
     * @see #getColor()
     * @see #updateColor()
     */
    public void setColor(Color c) {
        this.color = c;
    }

    /**
     * Get the Colout for the text.
     *
     * @return Colour
     * @see #setColor(Color)
     * @see #updateColor()
     */
    public Color getColor() {
        return color;
    }

    /**
     * Calculates the cached values for the text colour for fast retrieval.
     *
     * @see #setColor(Color)
     * @see #getColor()
     */
    public void updateColor() {
        setColor(boxView.parseColor("color"));
    }

    /**
     * Sets the cached value for text-transform.
     *
     * @param tt Value as short
     * @see #applyTextTransform(String)
     * @see #getTextTransform()
     * @see #updateTextTransform()
     */
    public void setTextTransform(short tt) {
        this.textTransform = tt;
    }

    /**
     * Returns the cached value for text-transform.
     *
     * @return Value as short
     * @see #applyTextTransform(String)
     * @see #setTextTransform(short)
     */
    public short getTextTransform() {
        return textTransform;
    }

    /** Calculates the text-transform value for cached usage. */
    public void updateTextTransform() {
        setTextTransform(boxView.getCSSNumericalStringValue("text-transform"));
    }

    /**
     * Applies text transformation rule based on CSS-Value "text-transform".
     *
     * @param inputText Input String
     * @return Transformed String
     * @see #setTextTransform(short)
     * @see #getTextTransform()
     * @see #updateTextTransform()
     */
    public String applyTextTransform(String inputText) {
        String result = inputText;
        switch (textTransform) {
            // Only the three codes 354, 355 and 356 change the text; any other text-transform
            // value returns the input unchanged, and a null input is only dereferenced in the
            // capitalize branch.
            case 354:
                // Capitalize.
                StringBuffer sb = null;
                int pos = 0;
                // Each pass skips leading spaces, title-cases the first character of the word,
                // then skips the rest of the word, so "ab  cd" becomes "Ab  Cd" and all spacing is
                // kept.
                while (pos < result.length()) {
                    // Skip wite space.
                    while (pos < result.length() && isSpaceChar(result.charAt(pos))) {
                        pos++;
                    }

                    // Transform first character to upper case.
                    if (pos < result.length()) {
                        char ch = result.charAt(pos);
                        // Title case is used rather than upper case so that a digraph character
                        // gets its title form instead of its all-capitals form.
                        char titleCh = Character.toTitleCase(ch);
                        if (ch != titleCh) {
                            // The buffer is created lazily, so text that is already capitalized
                            // returns the same String instance without any copy.
                            if (sb == null) {
                                sb = new StringBuffer(result);
                            }
                            sb.setCharAt(pos, titleCh);
                        }
                        pos++;
                    }

                    // Skip word characters.
                    while (pos < result.length() && !isSpaceChar(result.charAt(pos))) {
                        pos++;
                    }
                }
                if (sb != null) {
                    result = sb.toString();
                }
                break;
            case 355:
                // Upper-casing without a Locale uses the default locale, and the result can be
                // longer than the input, so character offsets after this call may not line up with
                // the source text.
                result = result.toUpperCase();
                break;
            case 356:
                result = result.toLowerCase();
                break;
            default:
                // Nothing to do here.
                break;
        }
        return result;
    }

    /**
     * Tests if the given character is a space character.
     *
     * @param ch Character to be tested.
     * @return True if the character is a space.
     * @see Character#isWhitespace(char)
     */
    private boolean isSpaceChar(char ch) {
        // Also accept no break spaces.
        return WhiteSpaceManager.isWS(ch) || "\u00a0\u202f\u2007\u180e".indexOf(ch) >= 0;
    }

    /**
     * Sets the shadow attributes for the text.
     *
     * @param textShadow Text shadow attributes
     * @see #getTextShadow()
     * @see #updateTextShadow()
     */
    public void setTextShadow(ShadowDescriptor textShadow) {
        this.textShadow = textShadow;
    }

    /**
     * Returns the shadow attributes for the text.
     *
     * @return Shadow attributes for the text
     * @see #setTextShadow(ShadowDescriptor)
     * @see #updateTextShadow()
     */
    public ShadowDescriptor getTextShadow() {
        return textShadow;
    }

    /**
     * Sets up the text shadow attributes.
     *
     * @see #setTextShadow(ShadowDescriptor)
     * @see #getTextShadow()
     */
    public void updateTextShadow() {
        setTextShadow(computeTextShadow());
    }

    /**
     * Computes the shadow attributes for the text.
     *
     * @return Shadow attributes for the text
     * @see #updateTextShadow()
     */
    private ShadowDescriptor computeTextShadow() {
        CSSValueImpl textShadow = boxView.getCSSValue("text-shadow");
        // A value whose numerical string is 1, or a single non-list value, yields no shadow.
        if ((textShadow == null) || (textShadow.getNumericalStringValue() == 1) || !textShadow.isValueList()) {
            return null;
        }
        int length = textShadow.getLength();
        // At least an x and a y offset are needed; a list of one item yields no shadow.
        if (length < 2) {
            return null;
        }
        CSSValueImpl offsetXCSS = (CSSValueImpl) textShadow.item(0);
        CSSValueImpl offsetyCSS = (CSSValueImpl) textShadow.item(1);
        LengthProperty offsetXLength = toLengthProperty(offsetXCSS, boxView);
        LengthProperty offsetYLength = toLengthProperty(offsetyCSS, boxView);
        // If either offset is not a length, no shadow is produced at all, even when a blur or
        // color follows.
        if ((offsetXLength == null) || (offsetYLength == null)) {
            return null;
        }
        // With exactly three items the third one is first tried as a non-negative blur length and
        // then as a color; a negative length falls through to the color test and then returns
        // null.
        if (length == 3) {
            CSSValueImpl thirdCSSValue = (CSSValueImpl) textShadow.item(2);
            LengthProperty blurLength = toLengthProperty(thirdCSSValue, boxView);
            if ((blurLength != null) && (blurLength.getPixel() >= 0)) {
                return new ShadowDescriptor(offsetXLength.getPixel(), offsetYLength.getPixel(), blurLength.getPixel(), null);
            }
            Color color = toColor(thirdCSSValue, boxView);
            if (color != null) {
                return new ShadowDescriptor(offsetXLength.getPixel(), offsetYLength.getPixel(), 0, color);
            }
            return null;
        } else if (length >= 4) {
            CSSValueImpl thirdCSSValue = (CSSValueImpl) textShadow.item(2);
            CSSValueImpl fourthCSSValue = (CSSValueImpl) textShadow.item(3);
            LengthProperty blurLength = toLengthProperty(thirdCSSValue, boxView);
            Color color = toColor(fourthCSSValue, boxView);
            if ((blurLength != null) && (blurLength.getPixel() >= 0) && (color != null)) {
                return new ShadowDescriptor(offsetXLength.getPixel(), offsetYLength.getPixel(), blurLength.getPixel(), color);
            }
            return null;
        } else {
            // Exactly two items give a shadow with zero blur and a null color.
            return new ShadowDescriptor(offsetXLength.getPixel(), offsetYLength.getPixel(), 0, null);
        }
    }

    /** Determines a length property. */
    private LengthProperty toLengthProperty(CSSValueImpl value, BoxView boxView) {
        if (value == null) return null;
        if (value.isLength()) {
            // The length is resolved with a fixed 96 and a 1.0 factor, not with values taken from
            // the box view, which is passed in but not used here.
            return new LengthProperty(value, 96, 1.0f);
        } else {
            return null;
        }
    }

    /** Determines a color property. */
    private Color toColor(CSSValueImpl value, BoxView boxView) {
        if (value == null) return null;
        if (value.isColor()) {
            return boxView.parseColor(value);
        } else {
            return null;
        }
    }

    //-------------------------- Text Interface --------------------------

    public void updateCharPositioning() {
        getText().setCharPositioning(isCharPositioningRequested());
    }

    /**
     * Character positioning is only requested when the text toolkit enables it and the inherited
     * -ro-position-characters value is the string "glyph", ignoring case; "normal", any other
     * string, a missing declaration and a non-string value all yield false.
     */
    private boolean isCharPositioningRequested() {
        if (boxView.getViewRoot().getTextToolkit().getCharPositioningEnabled()) {
            ComputedCSSStyleDeclaration computedStyle = boxView.getComputedStyle();
            PropertyInterface property = computedStyle.getPropertyDeclarationInherited("-ro-position-characters");
            if (property != null) {
                CSSValueImpl value = property.getValue();
                if ((value != null) && value.isString()) {
                    String str = value.getStringValue();
                    if (StringToolkit.hasContent(str)) {
                        if (str.equalsIgnoreCase("glyph")) {
                            return true;
                        } else if (str.equalsIgnoreCase("normal")) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    //-------------------------- Text Hyphenation --------------------------

    /**
     * Sets the cached hyphenate before value.
     *
     * @param hyphenateBefore Value
     * @see #getHyphenateBefore()
     */
    public void setHyphenateBefore(int hyphenateBefore) {
        this.hyphenateBefore = hyphenateBefore;
    }

    /**
     * Returns the cached hyphenate before value.
     *
     * @return Value
     * @see #setHyphenateBefore(int)
     */
    public int getHyphenateBefore() {
        return hyphenateBefore;
    }

    /**
     * Sets the cached hyphenate after value.
     *
     * @param hyphenateAfter Value
     * @see #getHyphenateAfter()
     */
    public void setHyphenateAfter(int hyphenateAfter) {
        this.hyphenateAfter = hyphenateAfter;
    }

    /**
     * Returns the cached hyphenate after value.
     *
     * @return Value
     * @see #setHyphenateAfter(int)
     */
    public int getHyphenateAfter() {
        return hyphenateAfter;
    }

    /**
     * Sets the cached value for hyphenate-character.
     *
     * @param hyphenateCharacter Character as String
     * @see #getHyphenateCharacter()
     */
    public void setHyphenateCharacter(String hyphenateCharacter) {
        this.hyphenateCharacter = hyphenateCharacter;
    }

    /**
     * Returns the cached value for hyphenate-character.
     *
     * @return Character as String
     * @see #setHyphenateCharacter(String)
     */
    public String getHyphenateCharacter() {
        return hyphenateCharacter;
    }

    /**
     * Sets the cached value for hyphenate-resource.
     *
     * @param hyphenateResource CSS-Value
     * @see #getHyphenateResource()
     */
    public void setHyphenateResource(CSSValueImpl hyphenateResource) {
        this.hyphenateResource = hyphenateResource;
    }

    /**
     * Returns the cached value for hyphenate-resource.
     *
     * @return CSS-Value
     * @see #setHyphenateResource(CSSValueImpl)
     */
    public CSSValueImpl getHyphenateResource() {
        return hyphenateResource;
    }

    /**
     * Sets the cached value if hyphenation of the current text is permitted.
     *
     * @param hyphenationPermitted Hyphenation permission flag
     * @see #isHyphenationPermitted()
     * @see #updateHyphenationStyle()
     */
    public void setHyphenationPermitted(boolean hyphenationPermitted) {
        this.hyphenationPermitted = hyphenationPermitted;
    }

    /**
     * Returns the cached value if hyphenation of the current text is permitted.
     *
     * @return Hyphenation permission flag
     * @see #setHyphenationPermitted(boolean)
     * @see #updateHyphenationStyle()
     */
    public boolean isHyphenationPermitted() {
        return hyphenationPermitted;
    }

    /**
     * Sets the cached value if soft hyphenation of the current text is permitted.
     *
     * @param softHyphenationPermitted Hyphenation permission flag
     * @see #isSoftHyphenationPermitted()
     * @see #updateHyphenationStyle()
     */
    public void setSoftHyphenationPermitted(boolean softHyphenationPermitted) {
        this.softHyphenationPermitted = softHyphenationPermitted;
    }

    /**
     * Returns the cached value if soft hyphenation of the current text is permitted.
     *
     * @return Hyphenation permission flag
     * @see #setSoftHyphenationPermitted(boolean)
     * @see #updateHyphenationStyle()
     */
    public boolean isSoftHyphenationPermitted() {
        return softHyphenationPermitted;
    }

    /**
     * Calculates the hyphenation related values for cached usage.
     *
     * @see #setHyphenateBefore(int)
     * @see #setHyphenateAfter(int)
     * @see #setHyphenateCharacter(String)
     * @see #setHyphenateResource(CSSValueImpl)
     * @see #setHyphenationPermitted(boolean)
     * @see #setSoftHyphenationPermitted(boolean)
     * @see #isHyphenationPermitted()
     * @see #isSoftHyphenationPermitted()
     */
    public void updateHyphenationStyle() {
        ComputedCSSStyleDeclaration style = boxView.getComputedStyle();
        Hyphenator hy = boxView.getViewRoot().getHyphenator();
        short hyphens = boxView.getCSSNumericalStringValue("hyphens");
        // The permission test is delegated to the hyphenator; soft hyphens are allowed for every
        // hyphens value except 1, even when automatic hyphenation is off.
        boolean hyphPermitted = hy.isHyphenationPermittedByCSS(hyphens);
        setHyphenationPermitted(hyphPermitted);
        setSoftHyphenationPermitted(hyphens != 1);
        if (hyphPermitted) {
            setHyphenateBefore(Hyphenator.computeBeforeAfterValue(style, true));
            setHyphenateAfter(Hyphenator.computeBeforeAfterValue(style, false));
            // The declaration returned for hyphenate-character is dereferenced directly, so this
            // relies on it never being null.
            CSSValueImpl hyphenateCharPropertyValue = style.getPropertyDeclarationSimple("hyphenate-character").getValue();
            String hyphenateChar = null;
            // A string value equal to the keyword code 2 is treated as if no character were given.
            if (hyphenateCharPropertyValue != null && hyphenateCharPropertyValue.isString() && !hyphenateCharPropertyValue.isNumericalStringValue((short) 2)) {
                hyphenateChar = hyphenateCharPropertyValue.getStringValue();
            }
            // A missing or empty hyphenate character falls back to U+00AD, so the cached value is
            // never null or empty after this method.
            if (hyphenateChar == null || hyphenateChar.length() == 0) {
                // Use standard hyphenation character - SOFT HYPHEN.
                hyphenateChar = "\u00ad";
            }
            setHyphenateCharacter(hyphenateChar);
            CSSValueImpl hyphenateResourcePropertyValue = style.getPropertyDeclarationSimple("hyphenate-resource").getValue();
            CSSValueImpl hyphenateResource = null;
            // Only a value that can be loaded as a destination is kept as the hyphenate resource;
            // anything else caches null.
            if (hyphenateResourcePropertyValue != null && hyphenateResourcePropertyValue.isLoadableDestination()) {
                hyphenateResource = hyphenateResourcePropertyValue;
            }
            setHyphenateResource(hyphenateResource);
        } else {
            // Set default values.
            setHyphenateBefore(Hyphenator.DEFAULT_HYPHENATE_BEFORE);
            setHyphenateAfter(Hyphenator.DEFAULT_HYPHENATE_AFTER);
            setHyphenateCharacter("\u00ad");
            setHyphenateResource(null);
        }
    }

    /**
     * Sets the cached value for inline formatting "permit break inside first word in line".
     *
     * @param permitBreakInsideFirstWordInLine Flag
     * @see #isPermitBreakInsideFirstWordInLine()
     * @see #updatePermitBreakInsideFirstWordInLine()
     */
    public void setPermitBreakInsideFirstWordInLine(boolean permitBreakInsideFirstWordInLine) {
        this.permitBreakInsideFirstWordInLine = permitBreakInsideFirstWordInLine;
    }

    /**
     * Returns the cached value form inline formatting "permit break inside first word in line".
     *
     * @return Flag
     * @see #setPermitBreakInsideFirstWordInLine(boolean)
     * @see #updatePermitBreakInsideFirstWordInLine()
     */
    public boolean isPermitBreakInsideFirstWordInLine() {
        return permitBreakInsideFirstWordInLine;
    }

    /**
     * Calculates the value for inline formatting "permit break inside first word in line".
     *
     * @see #setPermitBreakInsideFirstWordInLine(boolean)
     * @see #isPermitBreakInsideFirstWordInLine()
     */
    public void updatePermitBreakInsideFirstWordInLine() {
        // The flag is only recomputed for inline views; for other views it keeps its previous
        // value, which starts as true.
        if (boxView.isInline()) {
            // Breaking inside the first word of a line needs both content wrapping on the inline
            // view and word-wrap equal to 378.
            setPermitBreakInsideFirstWordInLine(((InlineBoxView) boxView).getWrapContent()
                                                && boxView.getCSSNumericalStringValue("word-wrap") == 378);
        }
    }

    //-------------------------- Formatter Text Data --------------------------

    /**
     * Sets the formatter text content for the linebreaking process.
     *
     * @param formatterTextContent Raw and adapted to CSS2 text formatting (same as dom text content in CSS3)
     * @see #getFormatterTextContent()
     */
    public void setFormatterTextContent(String formatterTextContent) {
        this.formatterTextContent = formatterTextContent;
    }

    /**
     * Returns the formatter text content for the linebreaking process.
     *
     * @return Raw and adapted to CSS2 text formatting (same as dom text content in CSS3)
     * @see #setFormatterTextContent(String)
     */
    public String getFormatterTextContent() {
        return formatterTextContent;
    }

    // No white spaces necessary!
    public void setFormatterCleanedTextContent(String formatterCleanedTextContent) {
        this.formatterCleanedTextContent = formatterCleanedTextContent;
    }

    // No white spaces necessary!
    public String getFormatterCleanedTextContent() {
        return formatterCleanedTextContent;
    }

    /**
     * Sets the formatter text offset for the linebreaking process.
     *
     * @param formatterTextStartOffset Offset to be set.
     * @see #getFormatterTextStartOffset()
     * @see #setFormatterTextEndOffset(int)
     * @see #resetFormatterTextEndOffset()
     * @see #getFormatterTextEndOffset()
     */
    public void setFormatterTextStartOffset(int formatterTextStartOffset) {
        this.formatterTextStartOffset = formatterTextStartOffset;
        // Changing either formatter offset drops the cached formatter text content, because that
        // content depends on the offset range.
        setFormatterTextContent(null);
    }

    /**
     * Returns the formatter text offset for the linebreaking process.
     *
     * @return Offset
     * @see #setFormatterTextStartOffset(int)
     * @see #setFormatterTextEndOffset(int)
     * @see #resetFormatterTextEndOffset()
     * @see #getFormatterTextEndOffset()
     */
    public int getFormatterTextStartOffset() {
        return formatterTextStartOffset;
    }

    /**
     * Sets the formatter text end offset for the linebreaking process.
     *
     * @param formatterTextEndOffset Offset to be set.
     * @see #getFormatterTextEndOffset()
     * @see #setFormatterTextStartOffset(int)
     * @see #getFormatterTextStartOffset()
     * @see #resetFormatterTextEndOffset()
     */
    public void setFormatterTextEndOffset(int formatterTextEndOffset) {
        this.formatterTextEndOffset = formatterTextEndOffset;
        setFormatterTextContent(null);
    }

    /**
     * Resets the formatter text end offset for the linebreaking process to default value Integer.MAX_VALUE.
     *
     * @see #getFormatterTextEndOffset()
     * @see #setFormatterTextEndOffset(int)
     * @see #setFormatterTextStartOffset(int)
     * @see #getFormatterTextStartOffset()
     */
    public void resetFormatterTextEndOffset() {
        // Integer.MAX_VALUE means the range is open to the end of the text.
        setFormatterTextEndOffset(Integer.MAX_VALUE);
    }

    /**
     * Returns the formatter text end offset for the linebreaking process.
     *
     * @return Offset, default Integer.MAX_VALUE
     * @see #setFormatterTextEndOffset(int)
     * @see #resetFormatterTextEndOffset()
     * @see #setFormatterTextStartOffset(int)
     * @see #getFormatterTextStartOffset()
     */
    public int getFormatterTextEndOffset() {
        return formatterTextEndOffset;
    }

    /**
     * Sets the current text offset of the text layout
     *
     * @param viewTextStartOffset Offset to be set
     * @see #getViewTextStartOffset()
     */
    public void setViewTextStartOffset(int viewTextStartOffset) {
        this.viewTextStartOffset = viewTextStartOffset;
    }

    /**
     * Returns the current text offset of the text layout
     *
     * @return Offset in text layout
     * @see #setViewTextStartOffset(int)
     */
    public int getViewTextStartOffset() {
        return viewTextStartOffset;
    }

    //-------------------------- Text Width --------------------------

    /**
     * Sets the cached text minimal width of the view (possible max. with wrapping).
     *
     * @param minWidth Width to be stored
     * @see #getMinWidth()
     */
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    /**
     * Returns the cached text minimal width of the view (possible max. with wrapping).
     *
     * @return Width
     * @see #setMinWidth(int)
     */
    public int getMinWidth() {
        return minWidth;
    }

    /**
     * Sets the cached text minimal width of the view for min. blocks (word wrapping).
     *
     * @param minWrappedWidth Width to be stored
     * @see #getMinWrappedWidth()
     */
    public void setMinWrappedWidth(int minWrappedWidth) {
        this.minWrappedWidth = minWrappedWidth;
    }

    /**
     * Returns the cached text minimal width of the view for min. blocks (word wrapping).
     *
     * @return Width
     * @see #setMinWrappedWidth(int)
     */
    public int getMinWrappedWidth() {
        return minWrappedWidth;
    }

    /**
     * Sets the cached text maximal width of the view without line breaks.
     *
     * @param maxWidth Width to be stored
     * @see #getMaxWidth()
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Returns the cached text maximal width of the view without line breaks.
     *
     * @return Width
     * @see #setMaxWidth(int)
     */
    public int getMaxWidth() {
        return maxWidth;
    }

    //-------------------------- Offset Cache Data --------------------------
    // Represents manager for fast offset values
    /**
     * Accessor for the internal offset information.
     *
     * @return Offset cache
     */
    public final OffsetCache getOffsetCache() {
        // The offset cache is created on first use and then kept for the life of this object.
        if (offsetCache == null) {
            offsetCache = new OffsetCache(boxView);
        }
        return offsetCache;
    }

    /**
     * Accessor for the offset to text-node table.
     *
     * @return TextMarkerManager
     */
    public final TextMarkerManager getTextMarkerManager() {
        if (textMarkerManager == null) {
            // The marker manager is only valid for inline box views; the assertion documents the
            // cast that follows.
            assert boxView.isInlineBoxView();
            textMarkerManager = new TextMarkerManager((InlineBoxView) boxView);
        }
        return textMarkerManager;
    }

    //-------------------------- Access to text layout object --------------------------

    /**
     * Returns the text layout.
     *
     * @return Text layout
     */
    public final Text getText() {
        // The text layout is created lazily from the view root's toolkit and is not dropped by
        // resetTextFormatterCachedData.
        if (this.text == null) {
            this.text = boxView.getViewRoot().getTextToolkit().createText();
        }
        return text;
    }

    /**
     * Resets the text formatter specific cached values like CharacterData references, text content.
     *
     * @see #getDomTextContent()
     * @see #setDomTextContent(String)
     * @see #getViewTextContent()
     * @see #setViewTextContent(String)
     * @see #getTextAvailable()
     * @see #setTextAvailable(String)
     * @see #getLastViewTextOffset()
     * @see #setLastViewTextOffset(int)
     * @see #determineTextNode()
     * @see #determineTextNode(boolean)
     * @see #setTextNode(CharacterData)
     * @see #getSpaceWidth()
     * @see #setSpaceWidth(double)
     * @see #getTabWidth()
     * @see #setTabWidth(double)
     * @see #getOverrideFont()
     * @see #setOverrideFont(Font)
     * @see #getFallbackPos()
     * @see #setFallbackPos(int)
     */
    public void resetTextFormatterCachedData() {
        // Sizes, widths and fallback values go back to their unset markers (-1 or null) so that
        // the next formatting pass computes them again; viewTextContent goes back to "" rather
        // than null, matching its initial value.
        domTextContent = null;
        viewTextContent = "";
        textAvailable = null;
        lastViewTextOffset = -1;
        setTextNode(null);
        spaceWidth = -1;
        tabWidth = -1;
        overrideFont = null;
        fallbackPos = -1;
    }

    /**
     * Returns the dom text content.
     *
     * @return  Dom text content
     * @see #setDomTextContent(String)
     * @see #resetTextFormatterCachedData()
     */
    public String getDomTextContent() {
        return this.domTextContent;
    }

    /**
     * Sets the dom text content.
     *
     * @param domTextContent Dom text content
     * @see #getDomTextContent()
     */
    public void setDomTextContent(String domTextContent) {
        this.domTextContent = domTextContent;
    }

    /**
     * Returns the view text content.
     *
     * @return View text content
     * @see #setViewTextContent(String)
     * @see #resetTextFormatterCachedData()
     */
    public String getViewTextContent() {
        return viewTextContent;
    }

    /**
     * Sets the view text content.
     *
     * @param viewTextContent View text content
     * @see #getViewTextContent()
     */
    public void setViewTextContent(String viewTextContent) {
        this.viewTextContent = viewTextContent;
    }

    /**
     * Returns the view text available.
     *
     * @return View text available
     * @see #setTextAvailable(String)
     * @see #resetTextFormatterCachedData()
     */
    public String getTextAvailable() {
        return textAvailable;
    }

    /**
     * Sets the view text available.
     *
     * @param textAvailable View text available
     * @see #getTextAvailable()
     */
    public void setTextAvailable(String textAvailable) {
        this.textAvailable = textAvailable;
    }

    /**
     * Returns the last text offset of view text content (mapping dom offset to view offset).
     *
     * @return Last text offset of view text content
     * @see #setLastViewTextOffset(int)
     * @see #resetTextFormatterCachedData()
     */
    public int getLastViewTextOffset() {
        return lastViewTextOffset;
    }

    /**
     * ViewTextOffset Offset in view text content to be set.
     *
     * @param lastViewTextOffset Offset in view text content
     * @see #getLastViewTextOffset()
     */
    public void setLastViewTextOffset(int lastViewTextOffset) {
        this.lastViewTextOffset = lastViewTextOffset;
    }

    /**
     * Determines the CharacterData related to the own formatter text content,
     * or null if no data is matching due to possible further flow text nodes behind.
     * The value is cached.
     *
     * @return CharacterData representing the text content; otherwise null, if no CharacterData is
     * related to the formatter text content
     * @see #determineTextNode(boolean)
     * @see #setTextNode(CharacterData)
     * @see #resetTextFormatterCachedData()
     */
    public CharacterData determineTextNode() {
        return determineTextNode(true);
    }

    /**
     * Determines the CharacterData related to the own formatter text content,
     * or null if no data is matching due to possible further flow text nodes behind.
     *
     * @param cacheData Flag if the CharcaterData should be cached for fast retrieval
     * @return CharacterData representing the text content; otherwise null, if no CharacterData is
     * related to the formatter text content
     * @see #determineTextNode()
     * @see #setTextNode(CharacterData)
     * @see #resetTextFormatterCachedData()
     */
    public CharacterData determineTextNode(boolean cacheData) {
        // Generated content has no DOM text node; when caching is requested any old cached node is
        // also cleared.
        if (boxView.isContentGeneratedText()) {
            // Generated content text has no text node, so null is returned here:
            if (cacheData) {
                this.textNode = null;
            }
            return null;
        } else {
            // A cached node is returned even if cacheData is false; a lookup is only made when
            // nothing is cached, and its result is stored only when cacheData is true.
            if (this.textNode == null) {
                // The view is cast to InlineBoxView here, so non-generated views reaching this
                // branch must be inline box views.
                CharacterData characterData = boxView.getViewRoot().getFormatterFactory().determineFormattedTextNode((InlineBoxView) boxView);
                if (cacheData) {
                    this.textNode = characterData;
                }
                return characterData;
            } else {
                return this.textNode;
            }
        }
    }

    /** Sets the text node as cached value. */
    public void setTextNode(CharacterData textNode) {
        this.textNode = textNode;
    }

    /**
     * Space character width for current font.
     *
     * @return Space character width
     * @see #setSpaceWidth(double)
     * @see #resetTextFormatterCachedData()
     */
    public double getSpaceWidth() {
        return spaceWidth;
    }

    /**
     * Sets the space character width as cached value.
     *
     * @param spaceWidth Space character width to be set
     * @see #getSpaceWidth()
     */
    public void setSpaceWidth(double spaceWidth) {
        this.spaceWidth = spaceWidth;
    }

    /**
     * Tab character width for current font.
     *
     * @return Tab character width
     * @see #setTabWidth(double)
     * @see #resetTextFormatterCachedData()
     */
    public double getTabWidth() {
        return this.tabWidth;
    }

    /**
     * Sets the tab character width as cached value.
     *
     * @param tabWidth Tab character width to be set
     * @see #getTabWidth()
     */
    public void setTabWidth(double tabWidth) {
        this.tabWidth = tabWidth;
    }

    /**
     * Fallback: Override current font
     *
     * @return Override font
     * @see #setOverrideFont(Font)
     * @see #resetTextFormatterCachedData()
     */
    public Font getOverrideFont() {
        return overrideFont;
    }

    /**
     * Sets the override font for glyphs.
     *
     * @param overrideFont Font for override
     * @see #getOverrideFont()
     */
    public void setOverrideFont(Font overrideFont) {
        this.overrideFont = overrideFont;
    }

    /**
     * Needs fallback for character at the position specified.
     *
     * @return Position of character needs fallback, or -1 if not specified.
     * @see #resetTextFormatterCachedData()
     * @see #setFallbackPos(int)
     */
    public int getFallbackPos() {
        return fallbackPos;
    }

    /**
     * Sets the postion for fallback to be used.
     *
     * @param fallbackPos Postion for fallback
     * @see #resetTextFormatterCachedData()
     * @see #getFallbackPos()
     */
    public void setFallbackPos(int fallbackPos) {
        this.fallbackPos = fallbackPos;
    }

    //-------------------------- Special Text Color --------------------------

    /**
     * Determines the text color for the cached processing, using any supported color override
     * for color filters if necessary.
     */
    public final Color determineTextColor() {
        // A view root override color, used for color filters, always takes precedence over the
        // cached text color.
        Color color = boxView.getViewRoot().getOverrideColor();
        return color != null ? color : getColor();
    }

    //-------------------------- Formatter View Text Delegation --------------------------
    // View text for formatter delegation only.
    //------------------------------------------------------------------------------------

    /**
     * Instructs the view text helper to commute the view text data and returns the view text content (formatter side text content,
     * no white spaces necessary).
     *
     * @return Cleaned formatter text content
     * @see #getFormatterCleanedTextContent()
     */
    public final String getFormatterTextContentCleaned() { // No white space content
        // The view text data is recomputed before reading, so the returned content matches the
        // current state of the box view.
        ViewTextHelper.computeViewTextContent(boxView);
        return getFormatterCleanedTextContent();
    }

    /**
     * Instructs the view text helper to commute the view text data and returns the formatter text content (formatter side text content,
     * raw and adapted to CSS2 text formatting (same as dom text content in CSS3)).
     *
     * @return Formatted text content
     * @see #getFormatterTextContent()
     */
    public final String getFormatterTextContentWithLineBreaks() { // As stored.
        // As above, the helper fills the formatter text content first; the returned value is the
        // raw content including line breaks.
        ViewTextHelper.computeViewTextContent(boxView);
        return getFormatterTextContent();
    }

}
