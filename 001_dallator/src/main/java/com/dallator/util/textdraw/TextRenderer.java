/*
 * Draws plain strings and attributed text onto a Graphics2D at a baseline position. The mode and
 * per-character setting decide how: one drawString call, a glyph vector, or one character at a
 * time. The public draw methods store the target graphics, origin and render context in instance
 * fields, and the private helpers read and update them. In the run-splitting path, attributed text
 * is cut into runs of equal attributes, and each run's attributes become a font, paint and
 * decoration flags before the run is drawn. Each run then advances originX by its measured width
 * and restores the graphics state. The graphics reference is cleared when each call ends, so one
 * instance must not draw two texts at the same time.
 */
package com.dallator.util.textdraw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Map;

/**
 * TextRenderer.
 *
 * Draws plain and attributed text using one of several rendering modes.
 */
public class TextRenderer {

    /**
     * Automatic mode draws attributed text with drawString, as a whole or
     * one character at a time.
     */
    public static final int MODE_AUTO = 0;

    /**
     * Plain mode draws each run of text with drawString and paints
     * underline and strikethrough itself.
     */
    public static final int MODE_PLAIN = 1;

    /**
     * Use the attributed text capabilities to draw the text on drawString
     * level.
     */
    public static final int MODE_ATTRIBUTED = 2;

    /**
     * Glyph mode converts the text into a GlyphVector and draws it.
     */
    public static final int MODE_GLYPHS = 3;

    public static final int MODE_DEFAULT = MODE_AUTO;

    /**
     * Holds one of the MODE_ constants; setMode only ever stores a value that passes isValidMode.
     */
    private int mode = MODE_AUTO;

    /**
     * Whether to draw a single character at a time.
     */
    private boolean perCharacter;

    /**
     * If true, will force the drawing of the text even if colors are transparent.
     */
    private boolean forceDraw;

    /**
     * An out-of-range value is ignored and the previous mode stays, e.g. setMode(7) leaves
     * MODE_AUTO in place.
     */
    public void setMode(final int mode) {

        if (isValidMode(mode)) {

            this.mode = mode;

        }

    }

    /**
     * Tests the specified mode for being one of the "MODE_" constants.
     *
     * @param mode
     * @return true if mode is a valid mode.
     */
    private static final boolean isValidMode(final int mode) {

        // Relies on the constants being the consecutive values 0 to 3, so adding a mode outside
        // that span needs this bound changed.
        return ((mode >= MODE_AUTO) && (mode <= MODE_GLYPHS));

    }

    public int getMode() {
        return mode;
    }

    public boolean isPerCharacter() {
        return perCharacter;
    }

    public void setPerCharacter(final boolean pc) {
        perCharacter = pc;
    }

    public boolean isForceDraw() {
        return forceDraw;
    }

    public void setForceDraw(final boolean force) {
        forceDraw = force;
    }

    /**
     * An explicit render context for measuring and glyph creation; while null,
     * currentRenderContext falls back to the graphics' own context.
     */
    private FontRenderContext fontRenderContext = null;

    public void setFontRenderContext(final FontRenderContext frc) {
        fontRenderContext = frc;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    // -------------------------------------------------------------------------
    //  Runtime State
    // -------------------------------------------------------------------------

    private Graphics2D graphics;
    /**
     * Baseline origin of the next run; drawRun adds each run's width to originX so that runs are
     * laid out left to right.
     */
    private float originX;
    private float originY;
    /**
     * Font, paint and background derived from the current run by applyAttributes and pushed into
     * the graphics by applyFontAndPaint.
     */
    private Font font;
    private Paint paint;
    private Color background;
    private boolean underline;
    private boolean strikethrough;
    /**
     * Attributes of the run being collected, taken from the iterator at each run start and cleared
     * by restoreState after the run is drawn.
     */
    private Map attributes;

    /**
     * Context chosen once per public call and shared by width measurement, line metrics and glyph
     * vector creation.
     */
    private FontRenderContext renderContext;

    // -------------------------------------------------------------------------
    //  Drawing
    // -------------------------------------------------------------------------

    /**
     * Draws the specified attributed string at the given position.
     *
     * @param graphics
     * @param text
     * @param x
     * @param y
     * @precondition text != null
     */
    public void drawAttributedString(final Graphics2D graphics,
                                     final AttributedCharacterIterator text,
                                     final float x,
                                     final float y) {

        // The helpers read graphics and origin from fields instead of parameters, so these must be
        // set before drawAttributedRuns runs.
        this.graphics = graphics;
        originX = x;
        originY = y;
        renderContext = currentRenderContext();

        drawAttributedRuns(text);

        // Dropping the reference keeps the instance from holding on to the caller's graphics
        // between calls.
        this.graphics = null;

    }

    private void drawAttributedRuns(final AttributedCharacterIterator text) {

        // Without per-character drawing, automatic and attributed modes let Graphics2D handle all
        // attributes in one call, so no run splitting or decoration painting happens here.
        if (((mode == TextRenderer.MODE_AUTO) || (mode == TextRenderer.MODE_ATTRIBUTED)) && !perCharacter) {

            // Use drawString() to process the text

            graphics.drawString(text, originX, originY);

        } else {

            // Saved once so that every run starts from the caller's font, paint and background
            // rather than from the previous run's settings.
            final Font storedFont = graphics.getFont();
            final Paint storedPaint = graphics.getPaint();
            final Color storedBackground = graphics.getBackground();

            // Sized to the iterator's end index, which is an upper bound on any single run's
            // length.
            final StringBuffer run = new StringBuffer(text.getEndIndex());

            // Loop through sections with identical attributes

            char character = text.first();

            while (character != AttributedCharacterIterator.DONE) {

                // A character starts a new run when its index equals the start of the run
                // containing it; for "abCD" with bold on "CD" this is true at 0 and 2, so "ab" is
                // flushed before "CD" is collected.
                if (text.getIndex() == text.getRunStart()) {

                    // New section
                    if (run.length() > 0) {

                        // Flush out last section
                        drawRun(run);
                        // Clearing the buffer and restoring state before reading new attributes
                        // keeps one run's font or decorations from leaking into the next.
                        run.setLength(0);
                        restoreState(storedFont, storedPaint, storedBackground);

                    }

                    // Set new attributes
                    attributes = text.getAttributes();

                }

                // Collect section
                run.append(character);

                // Proceed to next character
                character = text.next();

            }

            // The loop only flushes when a new run begins, so the final run must be drawn here; an
            // empty iterator draws nothing.
            if (run.length() > 0) {

                // Flush out last run
                drawRun(run);
                restoreState(storedFont, storedPaint, storedBackground);

            }

        }

    }

    private void drawRun(final CharSequence text) {

        final String s = text.toString();

        // Must run before the width is measured, because the width depends on the font derived
        // from the run's attributes.
        applyAttributes();

        // Runs without font attributes are measured with the current font
        final Font runFont = (font != null) ? font : graphics.getFont();

        // Measured with the run's font even though the graphics still holds the previous font, so
        // the advance matches what will be drawn.
        final float width = (float) runFont.getStringBounds(s, renderContext).getWidth();

        // A fully transparent Color paint skips the drawing but still falls through to the origin
        // advance below; non-Color paints are never treated as transparent.
        if (forceDraw || !isTransparent(paint != null ? paint : graphics.getPaint())) {

            applyFontAndPaint();

            // Automatic and attributed modes only reach this point with per-character drawing on,
            // so each character is drawn with the run's attributes; the other modes draw the run
            // and paint their own underline and strikethrough.
            switch (mode) {

                case TextRenderer.MODE_AUTO:
                case TextRenderer.MODE_ATTRIBUTED:
                    drawGlyphs(s, true);
                    break;

                case TextRenderer.MODE_PLAIN:
                case TextRenderer.MODE_GLYPHS:
                default:
                    drawText(s);
                    drawDecorations(s, width);
                    break;

            }

        }

        // Advancing even for skipped transparent runs keeps later runs at the same place they
        // would have if the text were visible.
        originX = originX + width;

    }

    private static final boolean isTransparent(final Paint paint) {

        // Only an exact alpha of 0 counts; a gradient or texture paint is always considered
        // visible.
        return ((paint instanceof Color) && (((Color) paint).getAlpha() == 0));

    }

    /**
     * Draws the specified String at the given position.
     *
     * @param graphics
     * @param text
     * @param x
     * @param y
     */
    public void drawString(final Graphics2D graphics,
                           final String text,
                           final float x,
                           final float y) {

        this.graphics = graphics;
        originX = x;
        originY = y;
        renderContext = currentRenderContext();

        // Draws the text with the graphics' current font and paint; no attributes or decorations
        // apply on this path.
        drawText(text);

        this.graphics = null;

    }

    private void drawText(final String text) {

        // Checks the graphics' paint, which drawRun has already replaced with the run's paint when
        // one was given.
        if (forceDraw || !isTransparent(graphics.getPaint())) {

            switch (mode) {

                case TextRenderer.MODE_GLYPHS: {

                    // Uses the graphics' font, so in the run path this is the font
                    // applyFontAndPaint has just set.
                    final GlyphVector gv = graphics.getFont().createGlyphVector(renderContext, text);

                    graphics.drawGlyphVector(gv, originX, originY);

                    break;

                }

                case TextRenderer.MODE_ATTRIBUTED: {

                    // The text is wrapped without attributes, so drawAttributedRuns either draws
                    // it in one drawString call or, with per-character drawing, as a single run.
                    final AttributedString attributed = new AttributedString(text);

                    drawAttributedRuns(attributed.getIterator());

                    break;

                }

                case TextRenderer.MODE_AUTO:
                case TextRenderer.MODE_PLAIN:
                default: {

                    // Per-character drawing places each character at its glyph-vector position but
                    // draws it as a plain string.
                    if (perCharacter) {

                        drawGlyphs(text, false);

                    } else {

                        graphics.drawString(text, originX, originY);

                    }

                    break;

                }

            }

        }

    }

    private void drawGlyphs(final String text, final boolean useAttributes) {

        // Takes the font from the graphics, so glyph positions follow whatever font
        // applyFontAndPaint set for the current run.
        final Font font = graphics.getFont();

        final GlyphVector gv = font.createGlyphVector(renderContext, text);
        final int characters = text.length();

        // Positions are fetched by character index, which is only meaningful when each character
        // maps to exactly one glyph.
        assert gv.getNumGlyphs() == characters;

        float[] positions = new float[2];

        // Draw one character at a time
        for (int character = 0; character < characters; character++) {

            // The array is reused between iterations; entries 0 and 1 are the glyph's x and y
            // offset from the vector origin.
            positions = gv.getGlyphPositions(character, 1, positions);

            final String glyph = text.substring(character, character + 1);

            if (useAttributes) {

                // Each single-character string carries the whole run's attribute map, so
                // Graphics2D applies the run's styling to it.
                final AttributedString as = new AttributedString(glyph, attributes);

                graphics.drawString(as.getIterator(), originX + positions[0], originY + positions[1]);

            } else {

                graphics.drawString(glyph, originX + positions[0], originY + positions[1]);

            }

        }

    }

    private void drawDecorations(final String text, final float width) {

        // Attributed mode leaves decorations to Graphics2D, so this helper is reached only from
        // the plain and glyph branches of drawRun.
        assert mode != TextRenderer.MODE_ATTRIBUTED;

        if ((underline) || (strikethrough)) {

            // Use the font's line metrics to place the lines
            final LineMetrics metrics = graphics.getFont().getLineMetrics(text, renderContext);

            // Returns the current thread's painter, whose shared path is reset by each fill call.
            final ShapePainter painter = ShapePainter.getInstance();

            if (underline) {

                final float offset = metrics.getUnderlineOffset();
                final float thickness = metrics.getUnderlineThickness();

                // Passing the line thickness both as height and as frame thickness makes the frame
                // solid, e.g. a 40 by 1 strip with thickness 1 is filled completely, in the
                // current graphics colour.
                painter.fillBeveledFrame(graphics, originX, originY + offset, width, thickness, thickness, graphics.getColor());

            }

            if (strikethrough) {

                final float offset = metrics.getStrikethroughOffset();
                final float thickness = metrics.getStrikethroughThickness();

                painter.fillBeveledFrame(graphics, originX, originY + offset, width, thickness, thickness, graphics.getColor());

            }

        }

    }

    /**
     * Resets the decoration flags and attribute map as well as the graphics, so a run without
     * underline never inherits one from the previous run.
     */
    private void restoreState(final Font storedFont, final Paint storedPaint, final Color storedBackground) {

        graphics.setFont(storedFont);
        graphics.setPaint(storedPaint);
        graphics.setBackground(storedBackground);
        underline = false;
        strikethrough = false;
        paint = null;
        background = null;
        attributes = null;

    }

    private void applyAttributes() {

        // Cleared first so that a run without font attributes measures with the graphics' font in
        // drawRun.
        font = null;
        Map fontAttributes = null;

        // An explicit FONT attribute takes precedence; other font-related attributes are then
        // merged only when this lookup found no Font.
        final Object f = attributes.get(TextAttribute.FONT);

        if (f instanceof Font) {

            font = (Font) f;

        }

        final Iterator attributeEntries = attributes.entrySet().iterator();

        while (attributeEntries.hasNext()) {

            final Map.Entry entry = (Map.Entry) attributeEntries.next();

            final Object key = entry.getKey();
            final Object value = entry.getValue();

            if ((value != null) && (key instanceof TextAttribute)) {

                final TextAttribute attribute = (TextAttribute) key;

                if (attribute.equals(TextAttribute.FONT)) {

                    // Already handled above

                } else if (attribute.equals(TextAttribute.UNDERLINE)) {

                    // Underline

                    underline = (value == TextAttribute.UNDERLINE_ON);

                } else if (attribute.equals(TextAttribute.STRIKETHROUGH)) {

                    // Strikethrough

                    strikethrough = (value == TextAttribute.STRIKETHROUGH_ON);

                } else if (attribute.equals(TextAttribute.FOREGROUND)) {

                    // Foreground
                    if (value instanceof Paint) {

                        this.paint = (Paint) value;

                    }

                } else if (attribute.equals(TextAttribute.BACKGROUND)) {

                    // Background
                    if (value instanceof Color) {

                        this.background = (Color) value;

                    }

                } else {

                    // Attributes such as weight or size are collected onto the graphics' current
                    // font attributes and resolved into one derived font after the loop.
                    if (font == null) {

                        if (fontAttributes == null) {

                            fontAttributes = graphics.getFont().getAttributes();

                        }

                        fontAttributes.put(attribute, value);

                    }

                }

            }

        }

        if (fontAttributes != null) {

            // Derived once from all collected attributes, so a run with both bold weight and a
            // larger size gets a single font carrying both.
            font = graphics.getFont().deriveFont(fontAttributes);

        }

    }

    private void applyFontAndPaint() {

        // Null fields leave the graphics' current font or paint in place, which restoreState has
        // set back to the caller's values.
        if (font != null) {

            graphics.setFont(font);

        }

        if (paint != null) {

            graphics.setPaint(paint);

        }

        if (background != null) {

            graphics.setBackground(background);

        }

    }

    private FontRenderContext currentRenderContext() {

        // The explicitly set context wins; otherwise the graphics' context is read, so graphics
        // must already be assigned when this is called.
        if (fontRenderContext != null) {

            return fontRenderContext;

        } else {

            return graphics.getFontRenderContext();

        }

    }

}
