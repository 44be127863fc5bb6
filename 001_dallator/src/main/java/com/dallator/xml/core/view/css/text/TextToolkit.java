package com.dallator.xml.core.view.css.text;

import com.dallator.xml.core.view.css.AttributedText;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;

/**
 * Provides the text layout and decoration services and the additional
 * text attributes used by them.
 *
 */
public final class TextToolkit {

    /*
     * Some additional text attributes. See also UNDERLINE, STRIKETHROUGH, ...
     */
    /** The color for the underline. */
    public static final Attribute UNDERLINE_COLOR = new AttributeExt("underline_color");
    /** The style for the underline. */
    public static final Attribute UNDERLINE_STYLE = new AttributeExt("underline_style");
    /** The secondary underline. */
    public static final Attribute SECONDARY_UNDERLINE = new AttributeExt("secondary_underline");
    /** The value that turns the secondary underline on. */
    public static final Boolean SECONDARY_UNDERLINE_ON = Boolean.TRUE;
    /** The secondary underline color. */
    public static final Attribute SECONDARY_UNDERLINE_COLOR = new AttributeExt("secondary_underline_color");
    /** The style of the secondary underline. */
    public static final Attribute SECONDARY_UNDERLINE_STYLE = new AttributeExt("secondary_underline_style");
    /** The color for the Strikethrough. */
    public static final Attribute STRIKETHROUGH_COLOR = new AttributeExt("strikethrough_color");
    /** The style for the Strikethrough. */
    public static final Attribute STRIKETHROUGH_STYLE = new AttributeExt("strikethrough_style");
    /** The overline. */
    public static final Attribute OVERLINE = new AttributeExt("overline");
    /** The value that turns the overline on. */
    public static final Boolean OVERLINE_ON = Boolean.TRUE;
    /** The overline color. */
    public static final Attribute OVERLINE_COLOR = new AttributeExt("overline_color");
    /** The style for the overline. */
    public static final Attribute OVERLINE_STYLE = new AttributeExt("overline_style");
    /** Overlay text. */
    public static final Attribute OVERLAY_TEXT = new AttributeExt("overlay_text");
    /** Shadow text. */
    public static final Attribute SHADOW = new AttributeExt("shadow");

    /** The ViewRoot in which this toolkit works. */
    final ViewRoot viewRoot;
    /** Flag indicating whether transparent colors are used.
     * @see #getUseTransparentColors() */
    private boolean useTransparentColors;
    /** Flag indicating, whether character positioning is enabled. */
    private boolean charPositioningEnabled;
    /** <code>true</code> if glyphs should be normalized. */
    private boolean normalize;
    /** The font rendering context. */
    private FontRenderContext fontRenderContext;
    /** The view transform. */
    private AffineTransform transform;
    /**
     * Flag indicating that the text should be layouted. If set to true, the text
     * is NOT reordered. It is laid out from left-to-right (assuming read direction)
     * and the RTL-LTR distribution is ignored. Default value is false.
     */
    private boolean ignoreBidi;

    /** The renderer used to layout text objects. */
    final TextRenderer renderer = new TextRenderer(this);
    /** The renderer used to decorate laid out text objects. */
    final TextDecorator decorator = new TextDecorator(this);

    /**
     * Creates a new toolkit.
     * @param viewRoot the view root in which this toolkit is used.
     */
    public TextToolkit(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Defines if transparent colors should be used. The default is
     * <code>false</code>. If <code>false</code> the completely transparent
     * colors are not created and thus not processed. If completely
     * transparent colors should be processed, this property has to be
     * set to <code>true</code>.
     *
     * @param value defines if transparent colors should be used.
     */
    public void setUseTransparentColors(boolean value) {
        this.useTransparentColors = value;
    }

    /**
     * Checks if transparent colors are used.
     * @return the property value specified via
     * {@link #setUseTransparentColors(boolean)}
     */
    public boolean getUseTransparentColors() {
        return this.useTransparentColors;
    }

    /**
     * Checks if the given paint is valid.
     * The valid values are non null values and colors with are non completely
     * transparent or if {@link #useTransparentColors} is <code>true</code>.
     * @param paint the paint to check.
     * @return <code>true</code> if the paint is valid.
     */
    public boolean isValidPaint(Paint paint) {
        // Any non-Color paint that is not null passes; only Colors are checked for alpha.
        return paint instanceof Color 
                ? ((Color) paint).getAlpha() > 0 || useTransparentColors 
                : paint != null;
    }

    /**
     * Enables character positioning. Default is false.
     *
     * @param value the character positioning enabled status.
     */
    public void setCharPositioningEnabled(boolean value) {
        charPositioningEnabled = value;
    }

    /**
     * @return <code>true</code> if character positioning is enabled.
     */
    public boolean getCharPositioningEnabled() {
        return charPositioningEnabled;
    }

    /**
     * Defines if glyphs should be normalized.
     *
     * @param value  if <code>true</code>, the text painter tries to normalize all
     * glyphs.
     */
    public void setNormalize(boolean value) {
        normalize = value;
    }

    /**
     * Checks if glyphs should be normalized.
     *
     * @return <code>true</code> if glyphs should be normalized.
     * @see #setNormalize(boolean)
     */
    public boolean getNormalize() {
        return normalize;
    }

    /**
     * Defines the font render context from which to retrieve the font
     * metrics information.
     *
     * @param value The fontRenderContext to set.
     */
    public void setFontRenderContext(FontRenderContext value) {
        this.fontRenderContext = value;
    }

    /**
     * Returns the font render context from which to retrieve the font metrics
     * information. Can be null.
     *
     * @see #setFontRenderContext(FontRenderContext)
     * @return the font render context.
     */
    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    /**
     * Defines the view transformation from the view area of the
     * view window to the view space.
     *
     * @param value the view transform.
     */
    public void setTransform(AffineTransform value) {
        this.transform = value;
    }

    /**
     * Returns the view transformation from the view area of the
     * view window to the view space.
     *
     * @see #setTransform(AffineTransform)
     * @return the view transform.
     */
    public AffineTransform getTransform() {
        return transform;
    }

    /**
     * Defines if bidi functions should be ignored.
     *
     * @param value if <code>true</code> the bidi functions are ignored
     */
    public void setIgnoreBidi(boolean value) {
        ignoreBidi = value;
    }

    /**
     * Checks if bidi functions should be ignored.
     *
     * @return the ignoreBidi property value specified via
     * {@link #setIgnoreBidi(boolean)}
     */
    public boolean getIgnoreBidi() {
        return ignoreBidi;
    }

    /**
     * Creates a new Text object.
     *
     * @return the created text object.
     */
    public Text createText() {
        return new Text(this);
    }

    /**
     * This method calculates the string width of the given string rendered
     * with the specified font and {@link FontRenderContext}. The string can
     * contain any number of Unicode characters.
     *
     * @param string
     *            the string for which the width should be calculated
     * @param font
     *            the font used to layout the string
     * @param frc
     *            the font rendering context
     * @return the width of the string in view space coordinates.
     */
    public double getStringWidth(String string, Font font, FontRenderContext frc) {
        Rectangle2D rectangle = getStringBounds(string, font, frc);
        return rectangle.getWidth();
    }

    /**
     * This method calculates the string bounds of the given string rendered
     * with the specified font and {@link FontRenderContext}. The string can
     * contain any number of Unicode characters.
     *
     * @param string
     *            the string for which the bounds should be calculated
     * @param font
     *            the font used to layout the string
     * @param frc
     *            the font rendering context
     * @return the bounds of the string in view space coordinates.
     */
    public Rectangle2D getStringBounds(String string, Font font, FontRenderContext frc) {
        return font.getStringBounds(string, frc);
    }


    /**
     * This method calculates the string width of the given string rendered
     * with the specified font and {@link FontRenderContext} from the first
     * character including offset to the last character not including offset.
     * The string can contain any number of Unicode characters.
     *
     * @param string
     *            the string for which the width should be calculated
     * @param font
     *            the font used to layout the string
     * @param frc
     *            the font rendering context
     * @param startOffset
     *            the beginning offset, inclusive; the value must be assigned
     *            0 &le; <code>startOffset</code> &le;
     *            <code>endOffset</code>.
     * @param endOffset
     *            the ending offset, exclusive; the value must be assigned
     *            <code>startOffset</code> &le; <code>endOffset</code>
     *            &le; <code>string.length</code>.
     * @return the width of the string in view space coordinates.
     */
    public double getStringWidth(String string, Font font,
            FontRenderContext frc, int startOffset, int endOffset) {
        String relevantString = string.substring(startOffset, endOffset);
        return getStringWidth(relevantString, font, frc);
    }

    /**
     * This method calculates the x coordinate where to place a caret for the
     * given offset. For an offset of 0 the leading edge of the first character
     * is used, otherwise the trailing edge of the character before the offset.
     *
     * @param attributedText
     *            the attribute text for which the coordinate should be calculated
     * @param offset
     *            the caret offset within the text.
     * @return the x coordinate in view space coordinates
     */
    public float getOffsetXCoordinate(AttributedText attributedText, int offset) {
        final float resultX;
        if (isEmptyText(attributedText)) {
            return 0f;
        }
        boolean leading = true;
        // An offset above zero uses the trailing edge of the character before it; e.g. offset 3
        // gives the trailing edge of index 2.
        if (offset > 0) {
            offset--;
            leading = false;
        }
        final TextLayout textLayout = createTextLayout(attributedText);
        final TextHitInfo textHitInfo = leading
                ? TextHitInfo.leading(offset)
                : TextHitInfo.trailing(offset);
        // Element 0 of the caret info is the caret x position along the baseline.
        final float[] caretInfo = textLayout.getCaretInfo(textHitInfo);
        resultX = caretInfo[0];
        return resultX;
    }


    /**
     * This method calculates the insertion offset for the given x position in
     * view space coordinates. 0 means before the first character, 1 means behind
     * the first character.
     *
     * @param attributedText
     *            the attribute text for which the offset should be calculated
     * @param x
     *            the x position in view space coordinates
     * @return the insertion offset at the given x coordinate.
     */
    public int getXCoordinateOffset(AttributedText attributedText, float x) {
        if (isEmptyText(attributedText)) {
            return 0;
        }
        TextLayout textLayout = createTextLayout(attributedText);
        // Only x is tested; the y of 0 lies on the baseline.
        TextHitInfo textHitInfo = textLayout.hitTestChar(x, 0);
        return textHitInfo.getInsertionIndex();
    }

    /**
     * Sets up a text object for the given attributed text. The offset is not
     * calculated; this method always returns 0.
     */
    public int getXCoordinateOffset2(AttributedText attributedText, float x) {
        final int resultOffset;
        final Text text = createText();
        final java.text.AttributedCharacterIterator attributedCharacterIterator = attributedText.getPaintAttributedString().getIterator();
        text.setString(attributedCharacterIterator);
        text.setFontRenderContext(fontRenderContext);
        resultOffset = 0;
        return resultOffset;
    }

    private static boolean isEmptyText(AttributedText attributedText) {
        final AttributedCharacterIterator iterator = attributedText.getPaintAttributedString().getIterator();
        return iterator.getBeginIndex() == iterator.getEndIndex();
    }

    /**
     * Create a text layout object for the given attributed text.<br>
     * Attach the given FontRenderContext to the layout.
     * 
     * @param attributedText the attributed text to lay out.
     * @return the created text layout. Never <code>null</code>.
     */
    private TextLayout createTextLayout(AttributedText attributedText) {
        final TextLayout resultLayout;
        final AttributedCharacterIterator attributedCharacterIterator = attributedText.getPaintAttributedString().getIterator();
        // TextLayout throws on an empty iterator, and it needs a set font render context.
        resultLayout = new TextLayout(attributedCharacterIterator, fontRenderContext);
        return resultLayout;
    }

    /**
     * This internal attribute class is used for all special text properties
     * mentioned in {@link TextToolkit}
     * @see TextToolkit
     */
    static final class AttributeExt extends Attribute {

        /**
         * Create an attribute with the given name.
         * @param name the name of the attribute.
         */
        protected AttributeExt(String name) {
            // Each attribute is its own instance, and Attribute compares by identity, so keys
            // match only the same constant.
            super(name);
        }
    }
}
