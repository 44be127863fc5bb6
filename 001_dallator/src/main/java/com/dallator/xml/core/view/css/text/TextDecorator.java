package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Color;
import java.awt.Font;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * This class decorates a Text object by adding bounds, background, underline,
 * ... to it.
 * <p>It takes a Text object, performs a layout and adds the given decorations.
 * <p>The result of the decoration process is an array of Paintable objects.
 *
 */
final class TextDecorator {

    /** The text toolkit in which this decorator operates. */
    private final TextToolkit toolkit;
    /** The Text object being processed. */
    Text text;
    /** The Layout being processed. */
    Layout layout;
    /** Buffer receiving the position of a single glyph. */
    private final float[] glyphPositions = new float[2];
    /** The horizontal scale factor of the text toolkit. */
    double scaleX;
    /** The vertical scale factor of the text toolkit. */
    double scaleY;
    /** The FontRenderContext of the text. */
    FontRenderContext fontRenderContext;
    /** Flag indicating whether character positioning is enabled. */
    private boolean charPositioningEnabled;
    /** Stores non shadow Paintables. */
    final ArrayList<Paintable> paintables = new ArrayList<Paintable>();
    /** Stores shadow Paintables. */
    final ArrayList<ShadowPaintable> shadowPaintables = new ArrayList<ShadowPaintable>();
    /** Adds the background decoration. */
    private RectangleDecorator backgroundDecorator =
            new RectangleDecorator.BackgroundDecorator(this);
    /** Adds the underline. */
    private LineDecorator underlineDecorator = new LineDecorator(this);
    /** Adds the secondary underline. */
    private LineDecorator secondaryUnderlineDecorator = new LineDecorator(this);
    /** Adds the strikethrough decoration. */
    private LineDecorator strikethroughDecorator = new LineDecorator(this);
    /** Adds the overline decoration. */
    private LineDecorator overlineDecorator = new LineDecorator(this);
    /** Shared image factory for wiggly lines. */
    private WigglyLineImageFactory wigglyLineImageFactory;
    /** Shared image factory for shadows. */
    private ShadowImageFactory shadowImageFactory;

    /**
     * Creates a new decorator for the given text toolkit.
     * @param toolkit the text toolkit that uses this object.
     */
    public TextDecorator(TextToolkit toolkit) {
        // Only the secondary underline forces the wiggly style and never casts a shadow; the other
        // three lines take their style from the items and join the shadow.
        this.toolkit = toolkit;
        underlineDecorator.setLineType(LineType.UNDERLINE);
        underlineDecorator.setShadow(true);
        secondaryUnderlineDecorator.setLineType(LineType.SECONDARY_UNDERLINE);
        secondaryUnderlineDecorator.setOverwriteLineStyle(LineStyle.WIGGLY);
        secondaryUnderlineDecorator.setShadow(false);
        strikethroughDecorator.setLineType(LineType.STRIKETHROUGH);
        strikethroughDecorator.setShadow(true);
        overlineDecorator.setLineType(LineType.OVERLINE);
        overlineDecorator.setShadow(true);
    }

    /**
     * Creates the paintables for the given Text.
     * <p>Only one single thread at a time can call this function.
     *
     * @param text the text to process.
     * @return the decorated paintables or <code>null</code> if there are none.
     */
    public Paintable[] createPaintables(Text text) {
        // Per-call state lives in fields so helper decorators can read it; the finally block
        // clears it so no text, layout or paintable outlives the call, even when layout throws.
        try {
            this.text = text;
            layout = text.toLayout();

            fontRenderContext = text.fontRenderContext;

            // Without a view transform the scale is 1, so pixel rounding and texture sizes work
            // directly in view space.
            AffineTransform transform = toolkit.getTransform();
            if (transform != null) {
                scaleX = transform.getScaleX();
                scaleY = transform.getScaleY();
            } else {
                scaleX = 1d;
                scaleY = 1d;
            }

            // The current string position.
            float currentX = text.x;
            float currentY = text.y;

            // Character positioning needs both the toolkit switch and the text's own flag.
            charPositioningEnabled = toolkit.getCharPositioningEnabled()
                    ? text.charPositioning
                    : false;

            // Add the backgrounds first. This must be done before all the
            // text objects.
            backgroundDecorator.append(currentX, currentY);

            // Add the strings.
            addPlainStrings(currentX, currentY);

            // Add the overlay strings.
            addOverlayStrings(currentX, currentY);

            // Add the underline, ...
            underlineDecorator.append(currentX, currentY);

            // Add the strikethrough.
            strikethroughDecorator.append(currentX, currentY);

            // Add the overline.
            overlineDecorator.append(currentX, currentY);

            // Check if shadow fonts exist and add them last.
            addShadow();

            // Shadow paintables are appended after the shadow element so the shadow is painted
            // beneath the text; this also includes per-character and overlay elements that carry
            // no shadow descriptor.
            paintables.addAll(shadowPaintables);

            // Add the secondary underline.
            secondaryUnderlineDecorator.baselineShifted = toolkit.getNormalize();
            // The secondary underline comes after the shadows so it is painted on top and stays
            // outside the shadow bounds.
            secondaryUnderlineDecorator.append(currentX, currentY);

            // Create and fill the result array.
            return paintables.isEmpty() ? null : paintables.toArray(new Paintable[paintables.size()]);
        } finally {
            // The lists are cleared after the result array is built, so the returned array stays
            // valid while the decorator is reused.
            fontRenderContext = null;
            this.text = null;
            layout = null;
            paintables.clear();
            shadowPaintables.clear();
        }
    }

    /**
     * Appends plain strings for the given origin
     * @param currentX the horizontal origin coordinate.
     * @param currentY the vertical origin coordinate.
     */
    private void addPlainStrings(float currentX, float currentY) {
        // Every item advances the pen by its bounds width, even when it is skipped, so later items
        // keep their positions.
        int size = layout.items.size();
        for (int i = 0; i < size; i++) {
            Item item = layout.items.get(i);
            Color foreground = item.foreground;
            // Do not draw overlay strings in this iteration.
            if (item.overlayText == null && toolkit.isValidPaint(foreground)) {
                addPlainString(currentX, currentY, item, foreground);
            }
            currentX += item.boundsWidth;
        }
    }

    /**
     * Appends the given string with the given font.
     * @param currentX the x-coordinate were to draw the string
     * @param currentY the y-coordinate were to draw the string
     * @param paint the paint used to draw it
     * @param item the item being processed.
     */
    private void addPlainString(float currentX, float currentY, Item item, Color paint) {
        Font font = item.font;
        String string = item.string;
        // Positioned characters always go to the shadow list, whether or not a shadow descriptor
        // is set.
        if (charPositioningEnabled) {
            // Each character becomes its own element at its glyph position.
            GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, string);
            int strLength = string.length();
            for (int i = 0; i < strLength; i++) {
                // The position is relative to the run start, so the run origin is added; each
                // character keeps the whole item's bounds.
                glyphVector.getGlyphPositions(i, 1, glyphPositions);
                shadowPaintables.add(new StringElement(
                        currentX + glyphPositions[0],
                        currentY + glyphPositions[1],
                        string.substring(i, i + 1), font, paint,
                        item.boundsX, item.boundsY, item.boundsWidth, item.boundsHeight, item.shadowDescriptor));
            }
        } else {
            StringElement str = new StringElement(currentX, currentY, string,
                    font, paint, item.boundsX, item.boundsY,
                    item.boundsWidth, item.boundsHeight, item.shadowDescriptor);
            // Only elements with a shadow descriptor go to the shadow list; the shadow is built
            // from that list alone.
            if (item.shadowDescriptor != null) {
                shadowPaintables.add(str);
            } else {
                paintables.add(str);
            }
        }
    }

    /**
     * Appends overlay strings for the given origin
     * @param currentX the horizontal origin coordinate.
     * @param currentY the vertical origin coordinate.
     */
    private void addOverlayStrings(float currentX, float currentY) {
        int size = layout.items.size();
        for (int i = 0; i < size; i++) {
            Item item = layout.items.get(i);
            Color background = item.foreground;
            if (item.overlayText != null && toolkit.isValidPaint(background)) {
                addOverlayString(currentX, currentY, item, background);
            }
            currentX += item.boundsWidth;
        }
    }

    /**
     * Appends the given overlay string with the given font.
     * @param currentX the x-coordinate were to draw the string
     * @param currentY the y-coordinate were to draw the string
     * @param paint the paint used to draw it
     * @param item the item being processed.
     */
    private void addOverlayString(float currentX, float currentY, Item item, Color paint) {
        Font font = item.font;
        String string = item.string;
        // One copy of the overlay text is placed over each glyph of the item string, centred
        // between the glyph's position and the next one.
        GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, string);
        int glyphCount = glyphVector.getNumGlyphs();
        String overlayString = item.overlayText;
        for (int i = 0; i < glyphCount; i++) {
            Point2D pos1 = glyphVector.getGlyphPosition(i);
            // Index i + 1 is valid for the last glyph too, because a glyph vector also reports the
            // position after its final glyph.
            Point2D pos2 = glyphVector.getGlyphPosition(i + 1);
            // Example: glyph positions 0 and 10 with overlay width 4 give x = origin + 5 and sx =
            // origin + 3.
            double x = currentX + (pos1.getX() + pos2.getX()) / 2;
            // The overlay bounds do not change inside the loop; each element gets the same bounds.
            Rectangle2D bounds = font.getStringBounds(overlayString, fontRenderContext);
            float sx = (float) (x - bounds.getWidth() / 2d);
            float sy = currentY;
            float boundsX = (float) bounds.getX();
            float boundsY = (float) bounds.getY();
            float boundsWidth = (float) bounds.getWidth();
            float boundsHeight = (float) bounds.getHeight();
            StringElement paintable = new StringElement(sx, sy, overlayString,
                        font, paint, boundsX, boundsY, boundsWidth, boundsHeight, item.shadowDescriptor);
            shadowPaintables.add(paintable);
        }
    }

    /**
     * Check if shadow fonts exist and add them last.
     */
    private void addShadow() {
        int size = shadowPaintables.size();
        if (size > 0) {
            // Only the first element's descriptor is checked; when it has none, no shadow is made
            // for the whole list.
            ShadowPaintable paintable0 = shadowPaintables.get(0);
            if (paintable0.getShadowDescriptor() != null) {
                float x1 = Float.POSITIVE_INFINITY;
                float y1 = Float.POSITIVE_INFINITY;
                float x2 = Float.NEGATIVE_INFINITY;
                float y2 = Float.NEGATIVE_INFINITY;
                for (int i = 0; i < size; i++) {
                    ShadowPaintable paintable = shadowPaintables.get(i);
                    float testX1 = paintable.getBoundsX1();
                    if (testX1 < x1) {
                        x1 = testX1;
                    }
                    float testY1 = paintable.getBoundsY1();
                    if (testY1 < y1) {
                        y1 = testY1;
                    }
                    float testX2 = paintable.getBoundsX2();
                    if (testX2 > x2) {
                        x2 = testX2;
                    }
                    float testY2 = paintable.getBoundsY2();
                    if (testY2 > y2) {
                        y2 = testY2;
                    }
                }
                // The infinity checks and the positive width and height together keep an empty or
                // degenerate box from producing a shadow element.
                if (x1 != Float.POSITIVE_INFINITY
                        && y1 != Float.POSITIVE_INFINITY
                        && x2 != Float.NEGATIVE_INFINITY
                        && y2 != Float.NEGATIVE_INFINITY
                        && x2 > x1 && y2 > y1) {
                    ShadowElement shadow = new ShadowElement(x1, y1, x2, y2, shadowPaintables, fontRenderContext, getShadowImageFactory());
                    paintables.add(shadow);
                }
            }
        }
    }

    /**
     * Creates a texture paint with the given color.
     * @param minX the minimum horizontal coordinate in view space.
     * @param minY the minimum vertical coordinate in view space.
     * @param color the color of the texture.
     * @return the paint for the texture.
     */
    final TexturePaint createTexturePaint(double minX, double minY, Color color) {
        // The tile is scaled by 1/scale so a 4x3 pixel pattern covers 4x3 device pixels at any
        // zoom, anchored at minX, minY.
        BufferedImage image = getWigglyLineImageFactory().create(color);
        return new TexturePaint(image, new Rectangle2D.Double(
                minX, minY, image.getWidth() / scaleX, image.getHeight() / scaleY));
    }

    /**
     * @return the (lazy) shared WigglyLineImageFactory object.
     */
    private WigglyLineImageFactory getWigglyLineImageFactory() {
        if (wigglyLineImageFactory == null) {
            wigglyLineImageFactory = new WigglyLineImageFactory();
        }
        return wigglyLineImageFactory;
    }

    /**
     * Rounds the given coordinate to a (view) pixel using the vertical scale.
     * @param coord the coordinate to round.
     * @param positiveOnly if true, the coordinate is rounded and kept at least
     * one pixel away from zero. If false it is rounded down.
     * @return the rounded coordinate.
     */
    double roundToPixel(double coord, boolean positiveOnly) {
        // Rounding happens in device pixels and is then turned back into view units using scaleY.
        double scaledCoord;
        if (positiveOnly) {
            scaledCoord = coord * scaleY;
            if (coord >= 0) {
                // A value of zero or more becomes at least one device pixel; a negative value
                // becomes at most minus one, so a thin line never vanishes.
                scaledCoord = Math.max(scaledCoord, 1);
                return Math.round(scaledCoord) / scaleY;
            } else {
                scaledCoord = Math.min(scaledCoord, -1);
                return Math.round(scaledCoord) / scaleY;
            }
        } else {
            // Without positiveOnly the value snaps down to the device pixel boundary, e.g. 2.7 at
            // scale 2 gives 5/2 = 2.5.
            return Math.floor(coord * scaleY) / scaleY;
        }
    }

    /**
     * @return the (lazy) shared ShadowImageFactory object.
     */
    private ShadowImageFactory getShadowImageFactory() {
        if (shadowImageFactory == null) {
            shadowImageFactory = new ShadowImageFactory();
        }
        return shadowImageFactory;
    }
}
